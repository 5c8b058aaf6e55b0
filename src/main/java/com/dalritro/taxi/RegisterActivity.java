/*
 * Collects a mobile number, name, email and password for a new account, checks them locally, and
 * posts them to the registration endpoint. onCreate binds the fields, stores this instance in the
 * static activityContext and registers five regex rules. onRegister has the public void (View)
 * shape that Android uses for layout click handlers. It checks the rules and that the two
 * passwords match, then sends the request. On success it opens LoginActivity and finishes; on
 * failure it shows the parsed error text.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.RequestUtil;
import com.dalritro.taxi.utils.VolleyHelper;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private EditText txtMobile, txtFullName, txtEmail, txtPassword, txtConfirmPassword;
    private ProgressBar progressBar;
    private AwesomeValidation awesomeValidation;

    /**
     * Set in onCreate, so it holds whichever instance ran onCreate most recently, and it stays set
     * after that activity finishes.
     */
    static Context activityContext;

    /**
     * Returns null until the first onCreate has run.
     */
    public static Context getContext() {
        return activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        activityContext=this;

        txtMobile=findViewById(R.id.txtMobile);
        txtFullName=findViewById(R.id.txtFullName);
        txtEmail=findViewById(R.id.txtEmail);
        txtPassword=findViewById(R.id.txtPassword);
        txtConfirmPassword=findViewById(R.id.txtConfirmPassword);
        progressBar=findViewById(R.id.progressBar);

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Requires exactly ten digits: "9876543210" passes, while "+19876543210" and "98765" fail.
        awesomeValidation.addValidation(this, R.id.txtMobile, "^[0-9]{10}$", R.string.mobile_error);
        awesomeValidation.addValidation(this, R.id.txtFullName,"^[A-Za-z\\s]{1,}$", R.string.name_error);
        awesomeValidation.addValidation(this, R.id.txtEmail, Patterns.EMAIL_ADDRESS, R.string.email_error);
        // Accepts any characters but needs at least six. Whether the two passwords are equal can't
        // be expressed as a per-field rule, so onRegister checks it separately.
        awesomeValidation.addValidation(this, R.id.txtPassword, "^.{6,}$", R.string.password_error);
        awesomeValidation.addValidation(this, R.id.txtConfirmPassword, "^.{6,}$",R.string.password_error);
    }

    public void onRegister(View sender) {

        if (awesomeValidation.validate()) {
            String password = txtPassword.getText().toString();
            String confirmPassword = txtConfirmPassword.getText().toString();

            // A mismatch only marks the confirmation field with an error; no request is sent.
            if (!password.equals(confirmPassword)) {
                txtConfirmPassword.setError(getText(R.string.passwords_mismatch));
            } else {

                ProgressBarUtil.showProgressBar(activityContext, progressBar);

                // This request is built directly with Volley and a full URL, not through
                // ApiRequest's path-based helpers.
                String url="https://api.taxi.example:3000/register";
                try {

                    JSONObject jsonBody=new JSONObject();
                    jsonBody.put("mobile",txtMobile.getText().toString());
                    jsonBody.put("fullName",txtFullName.getText().toString());
                    jsonBody.put("email",txtEmail.getText().toString());
                    jsonBody.put("password",txtPassword.getText().toString());
                    // The body carries mobile, fullName, email and password; the confirmation
                    // value is not sent.
                    JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, url,jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress bar is not hidden on success, because the activity is
                            // finished right after LoginActivity starts.
                            Toast.makeText(getApplicationContext(), "Registration Successful", Toast.LENGTH_LONG).show();
                            Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
                            startActivity(intent);
                            // finish removes the registration screen, so pressing back from login
                            // doesn't return to it.
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ProgressBarUtil.hideProgressBar(activityContext, progressBar);
                            // The text shown comes from VolleyHelper.parseErrorMessage applied to
                            // the failed request's error.
                            String errorMessage= VolleyHelper.parseErrorMessage(error, getApplicationContext());
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                    // Nothing is sent until the request is added to the shared queue from
                    // RequestUtil.getInstance.
                    RequestUtil.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
                }
                catch (Exception ex) {
                    // Reached mainly if building the JSON body fails.
                    Toast.makeText(getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

}
