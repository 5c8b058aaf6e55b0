/*
 * Takes a six-character one-time code, sends it to "/verify-otp", and on success stores the
 * returned token and a verified flag before opening HomeActivity. onCreate binds the views, stores
 * this instance in the static activityContext, and adds a TextWatcher that enables the verify
 * button only when the code has exactly six characters. onVerifyOTP posts {"otp": code}. If
 * data.isOTPVerified is true in the response, it saves the token and moves on; otherwise it shows
 * the response's top-level message.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOTPActivity extends AppCompatActivity {

    EditText txtOTP;
    Button btnVerifyOTP;
    ProgressBar progressBar;

    /**
     * Holds whichever instance ran onCreate most recently; getContext returns null before that.
     */
    static Context activityContext;

    public static Context getContext() {
        return activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        activityContext=this;

        txtOTP=findViewById(R.id.txtOTP);
        btnVerifyOTP=findViewById(R.id.btnVerifyOTP);
        progressBar=findViewById(R.id.progressBar);

        // Only afterTextChanged does any work; the other two callbacks are required by the
        // interface.
        txtOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String otp=txtOTP.getText().toString();
                // Checks the length only: "12345" and "1234567" leave the button disabled, while
                // "123456" enables it whatever the characters are.
                boolean isEnabled=otp.length()==6;
                btnVerifyOTP.setEnabled(isEnabled);
            }
        });
    }

    public void onVerifyOTP(View sender) {
        try {
            ProgressBarUtil.showProgressBar(activityContext, progressBar);
            JSONObject jsonBody=new JSONObject();
            // Sends the field's current text as it is, with no extra checks here.
            jsonBody.put("otp",txtOTP.getText().toString());
            ApiRequest.makeJsonObjectRequest(activityContext,"/verify-otp", "POST", jsonBody, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(JSONObject response) {
                    ProgressBarUtil.hideProgressBar(activityContext, progressBar);
                    try {
                        JSONObject data=response.getJSONObject("data");
                        // getBoolean throws if the key is missing, and that case ends in the
                        // generic error toast below.
                        boolean isOTPVerified=data.getBoolean("isOTPVerified");
                        if(isOTPVerified) {
                            String token=data.getString("token");
                            // The token and the verified flag are both stored before HomeActivity
                            // starts, so they are in place when the next screen opens.
                            UserDataUtil.setAccessToken(getApplicationContext(),token);
                            UserDataUtil.setOTPVerified(getApplicationContext(),true);
                            Intent intent=new Intent(getApplicationContext(), HomeActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so pressing back from home doesn't
                            // return to verification.
                            finish();
                        }
                        else {
                            // The message is read from the top level of the response, not from
                            // "data"; if it is missing, the catch below shows the generic error
                            // instead.
                            String message=response.getString("message");
                            Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.generic_error,Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.generic_error,Toast.LENGTH_LONG).show();
        }
    }
}
