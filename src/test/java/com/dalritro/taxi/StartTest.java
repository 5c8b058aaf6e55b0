/*
 * Robolectric tests that launch MainActivity under a prepared device state and check which error
 * text and button label it shows, or which activity it opens next. Each test changes a shadowed
 * system service or the stored user data before setupActivity, so the launch sees that state.
 */
package com.dalritro.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalritro.taxi.utils.UserDataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The launcher checks the network and location, then opens login or home. */
public class StartTest extends Harness {
    @Test
    public void withoutNetworkAsksToTryAgain() {
        // A null active network means no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(app.getString(R.string.check_internet), ((TextView) main.findViewById(R.id.txtErrorMessage)).getText().toString());
        Button refresh = main.findViewById(R.id.btnRefresh);
        assertEquals("Try Again", refresh.getText().toString());
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    @Test
    public void locationOffStartsTheResolutionAndACancelAsksForGps() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A one-element array lets the lambda below store the captured request, since a lambda
        // can't assign a local variable.
        ShadowActivity.IntentForResult[] resolution = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (resolution[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // With location off, the stub SettingsClient fails with a resolvable error whose
        // resolution opens the location source settings, which the activity starts for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution[0].intent.getAction());
        // Answering RESULT_CANCELED, as if the user left settings with location still off, should
        // leave the GPS prompt showing.
        shadowOf(main).receiveResult(resolution[0].intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.enable_location), ((TextView) main.findViewById(R.id.txtErrorMessage)).getText().toString());
        assertEquals("Turn on GPS", ((Button) main.findViewById(R.id.btnRefresh)).getText().toString());
    }

    @Test
    public void aDeviceWithoutLocationProvidersAsksForGps() {
        // With neither provider present, the stub SettingsClient fails with the can't-change
        // status instead of a resolution, so the test expects the prompt right after setup without
        // waiting.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeProvider(provider);
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(app.getString(R.string.enable_location), ((TextView) main.findViewById(R.id.txtErrorMessage)).getText().toString());
        assertEquals("Turn on GPS", ((Button) main.findViewById(R.id.btnRefresh)).getText().toString());
    }

    @Test
    public void withoutATokenOpensLogin() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // No access token is stored here, so the launcher goes to login.
        next(LoginActivity.class);
    }

    @Test
    public void withATokenAndVerifiedOtpOpensHome() throws Exception {
        // Token, verified OTP and user type are all stored before launch; with them the launcher
        // goes to home.
        UserDataUtil.setAccessToken(app, "token");
        UserDataUtil.setOTPVerified(app, true);
        UserDataUtil.setUserType(app, "user");
        Robolectric.setupActivity(MainActivity.class);
        next(HomeActivity.class);
    }
}
