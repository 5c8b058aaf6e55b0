/*
 * Signs a user in with mobile number and password. onLogin checks that neither field is blank and
 * shows a progress bar. It then posts both values as JSON through Volley, using the queue from
 * RequestUtil. On success it stores the token, the OTP flag and the user type through
 * UserDataUtil, opens HomeActivity or VerifyOTPActivity, and finishes this screen. Network errors
 * hide the progress bar and show the message that VolleyHelper extracts. The static
 * activityContext exposes the most recently created instance through getContext.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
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
import com.dalritro.taxi.utils.PasswordUtil;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.RequestUtil;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    ProgressBar loadingProgressBar;
    EditText txtUserName;
    EditText txtPassword;
    private AwesomeValidation awesomeValidation;

    /**
     * Reassigned in every onCreate, so getContext returns the latest LoginActivity created, or
     * null if none has been.
     */
    static Context activityContext;

    public static Context getContext() {
        return activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activityContext = this;

        txtUserName = findViewById(R.id.username);
        txtPassword = findViewById(R.id.password);
        loadingProgressBar = findViewById(R.id.loading);

        // Touches on the password field are handed to PasswordUtil.onTouch, whose return value
        // decides whether the event is consumed.
        txtPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return PasswordUtil.onTouch(event, txtPassword);
            }
        });

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // The pattern rejects empty and whitespace-only input: "   " fails while " a" passes.
        awesomeValidation.addValidation(this, R.id.username, "^(?!\\s*$).+", R.string.cannot_be_empty);
        awesomeValidation.addValidation(this, R.id.password, "^(?!\\s*$).+", R.string.cannot_be_empty);
    }

    /**
     * Takes a View so it can serve as a click handler for the login button.
     */
    public void onLogin(View v) {
        if (!awesomeValidation.validate()) {
            return;
        }

        // On success the progress bar is never hidden, because the activity finishes; each failure
        // callback below hides it itself.
        ProgressBarUtil.showProgressBar(activityContext, loadingProgressBar);

        try {
            String url = "https://api.taxi.example:3000/login";
            JSONObject postBody = new JSONObject();

            // The username field is sent under the "mobile" key.
            postBody.put("mobile", txtUserName.getText().toString());
            postBody.put("password", txtPassword.getText().toString());

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        String accessToken = data.getString("token");
                        // getBoolean and getString throw if any of these keys is missing, which
                        // leads to the generic error toast below.
                        boolean isOTPVerified = data.getBoolean("isOTPVerified");
                        String userType = data.getString("userType");

                        UserDataUtil.setAccessToken(getApplicationContext(), accessToken);
                        UserDataUtil.setOTPVerified(getApplicationContext(), isOTPVerified);
                        UserDataUtil.setUserType(getApplicationContext(), userType);

                        // Admins always go to HomeActivity. Any other user type goes there only
                        // when the OTP is verified; for example, a non-admin with isOTPVerified
                        // false is sent to VerifyOTPActivity.
                        Class gotoActivity = userType.equals("admin") ? HomeActivity.class : (isOTPVerified ? HomeActivity.class : VerifyOTPActivity.class);

                        Intent myIntent = new Intent(getApplicationContext(), gotoActivity);
                        startActivity(myIntent);
                        // Finishing here removes the login screen from the back stack, so Back
                        // from the next screen does not return to it.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ProgressBarUtil.hideProgressBar(activityContext, loadingProgressBar);
                        unexpectedErrorToast();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    ProgressBarUtil.hideProgressBar(activityContext, loadingProgressBar);
                    String errorMessage = VolleyHelper.parseErrorMessage(error, getApplicationContext());
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });

            // The request only runs once it is added to the shared queue, and its result comes
            // back through the two listeners above.
            RequestUtil.getInstance(this.getApplicationContext()).addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            unexpectedErrorToast();
        }
    }

    public void goToRegistration(View v) {
        Intent myIntent = new Intent(this, RegisterActivity.class);
        startActivity(myIntent);
    }

    public void unexpectedErrorToast() {
        Toast.makeText(getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
    }
}
