/*
 * Acts as a launch gate before the main screens. It first checks for a network and then asks the
 * Play services settings client whether the device's location settings allow high-accuracy
 * updates. If they do, startApp sends the user to HomeActivity or LoginActivity based on the
 * stored token and OTP flag, then finishes. Missing network or unfixable settings show a message
 * and a button that reruns the whole check. A settings problem the user can fix opens the system
 * dialog, whose result returns through onActivityResult under REQUEST_CHECK_SETTINGS.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalritro.taxi.utils.UserDataUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code that pairs startResolutionForResult with its result in onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    Context context;
    TextView txtErrorMessage;
    Button btnRefresh;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        txtErrorMessage = findViewById(R.id.txtErrorMessage);
        progressBar = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);

        loadPageWithSettingsCheck();
    }

    private void loadPageWithSettingsCheck() {
        // Show progress bar initially
        btnRefresh.setVisibility(View.GONE);
        txtErrorMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Without a network the location check is skipped and the button offers a retry instead.
        if (isNetworkConnected()) {
            checkLocationAndStartApp();
        } else {
            setErrorMessage((String) getText(R.string.check_internet));
            btnRefresh.setText("Try Again");
            btnRefresh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_refresh_button, 0);
        }
    }

    /**
     * Swaps the spinner for the message and the button; callers set the button's label and icon
     * afterwards.
     */
    private void setErrorMessage(String message) {
        btnRefresh.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        txtErrorMessage.setText(message);
        txtErrorMessage.setVisibility(View.VISIBLE);
    }

    private void startApp() {
        Intent redirectIntent;
        String accessToken = UserDataUtil.getAccessToken(getApplicationContext());
        boolean isOTPVerified = UserDataUtil.getOTPVerified(getApplicationContext());

        // Both conditions are needed: a stored token with an unverified OTP, or a verified flag
        // with no token, both lead to LoginActivity.
        if (isOTPVerified && accessToken != null) {
            redirectIntent = new Intent(MainActivity.this, HomeActivity.class);
        } else {
            redirectIntent = new Intent(MainActivity.this, LoginActivity.class);
        }

        startActivity(redirectIntent);

        // Finishing removes this gate screen from the back stack once the user is routed on.
        finish();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // No active network gives null here; a network that is still connecting counts as
        // connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Takes a View so it can serve as the refresh button's click handler; it restarts from the
     * spinner state.
     */
    public void refreshPage(View v) {
        loadPageWithSettingsCheck();
    }

    private void checkLocationAndStartApp() {
        // These intervals (10 s, fastest 5 s) and the high-accuracy priority only describe what
        // the settings must support; no location updates are requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startApp();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // A resolvable failure means the user can fix the settings through a system
                // dialog. Any other failure shows the enable-location message.
                if (exception instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    try {
                        // If the dialog cannot be launched, the exception is swallowed and the
                        // screen stays in its loading state.
                        resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                } else {
                    setErrorMessage((String) getText(R.string.enable_location));
                    btnRefresh.setText("Turn on GPS");
                    btnRefresh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_placeholder, 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // After the user accepts the dialog, the settings are checked again instead of
                    // assuming they now pass.
                    checkLocationAndStartApp();
                } else if (resultCode == RESULT_CANCELED) {
                    // Declining the dialog shows the same message and button as an unresolvable
                    // failure; other result codes change nothing.
                    setErrorMessage((String) getText(R.string.enable_location));
                    btnRefresh.setText("Turn on GPS");
                    btnRefresh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_placeholder, 0);
                }
                break;
        }
    }
}
