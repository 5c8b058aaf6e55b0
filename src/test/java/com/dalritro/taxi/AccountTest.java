/*
 * Drives registration, login, OTP, the eye icon and the drawer's account screens through
 * Robolectric, against a fresh API server per test, and checks the toasts, field errors and stored
 * session that follow. The helpers fill a form or open HomeActivity on a chosen drawer item, and
 * next() follows whichever activity a screen starts. Server replies arrive through the main
 * looper, so checks on them go through waitFor, while form validation is checked at once.
 */
package com.dalritro.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalritro.taxi.utils.UserDataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Register, log in, verify OTP, profile, change password, session end. */
public class AccountTest extends Harness {
    /**
     * Uses setText so that any TextWatcher on the field fires; the OTP test relies on this to
     * enable its button.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private RegisterActivity registerForm(String mobile, String password, String confirm) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The click handlers take a View and are called directly here, so null stands in for the
        // tapped button.
        login.goToRegistration(null);
        // Waits until login starts an activity, checks that it is RegisterActivity and builds it
        // from that intent.
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.txtMobile, mobile);
        type(register, R.id.txtFullName, "Asha Rao");
        type(register, R.id.txtEmail, "asha@example.com");
        type(register, R.id.txtPassword, password);
        type(register, R.id.txtConfirmPassword, confirm);
        register.onRegister(null);
        return register;
    }

    @Test
    public void registerSendsAnOtpAndOpensLogin() throws Exception {
        registerForm("9876500001", "secret1", "secret1");
        next(LoginActivity.class);
        assertEquals("Registration Successful", toast());
        // The Harness records each SMS by mobile number. The OTP is expected to be the last six
        // digits of the text.
        assertTrue(sms.get("9876500001").matches(".*\\d{6}"));
        // The same mobile a second time: the server's refusal shows up as a toast.
        registerForm("9876500001", "secret1", "secret1");
        waitFor(() -> toast().equals("This mobile number is already registered."));
    }

    @Test
    public void registerFlagsABadMobileAndAMismatchOnTheConfirmField() throws Exception {
        // With a bad mobile and mismatched passwords together, only the mobile field is expected
        // to carry an error.
        RegisterActivity register = registerForm("+19876543210", "secret1", "secret2");
        assertEquals(app.getString(R.string.mobile_error), ((EditText) register.findViewById(R.id.txtMobile)).getError().toString());
        assertNull(((EditText) register.findViewById(R.id.txtConfirmPassword)).getError());
        register = registerForm("9876500001", "secret1", "secret2");
        assertEquals(app.getString(R.string.passwords_mismatch),
                ((EditText) register.findViewById(R.id.txtConfirmPassword)).getError().toString());
        // Gives any stray request time to reach the server. An empty SMS map shows that neither
        // form sent a registration.
        Thread.sleep(200);
        assertTrue(sms.isEmpty());
    }

    private LoginActivity login(String mobile, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.username, mobile);
        type(login, R.id.password, password);
        login.onLogin(null);
        return login;
    }

    @Test
    public void loginStoresTheSessionAndOpensVerifyOrHome() throws Exception {
        // Registered through the API but never verified, so logging in is expected to lead to
        // VerifyOTPActivity with the OTP flag stored as false.
        call("POST", "/register", null, new JSONObject().put("mobile", "9876500002").put("fullName", "Ravi")
                .put("email", "ravi@example.com").put("password", "secret1"));
        login("9876500002", "secret1");
        next(VerifyOTPActivity.class);
        assertFalse(UserDataUtil.getOTPVerified(app));
        assertEquals("user", UserDataUtil.getUserType(app));
        // The admin account is seeded when the server starts, and its login goes straight to
        // HomeActivity.
        login(ADMIN_MOBILE, ADMIN_PASSWORD);
        next(HomeActivity.class);
        assertEquals("admin", UserDataUtil.getUserType(app));
    }

    @Test
    public void loginFlagsEmptyFieldsAndShowsTheServersRefusal() throws Exception {
        // With both fields empty, the error is asserted on the username field.
        LoginActivity login = login("", "");
        assertEquals(app.getString(R.string.cannot_be_empty), ((EditText) login.findViewById(R.id.username)).getError().toString());
        login(ADMIN_MOBILE, "wrong1");
        waitFor(() -> toast().equals("Invalid mobile number or password."));
    }

    @Test
    public void theEyeIconShowsAndHidesThePassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText password = login.findViewById(R.id.password);
        // Gives the field a 400 by 60 size so that a tap at x = 395, y = 30 lands at its right
        // edge, mid-height, where the eye icon is hit. The first tap shows the password and the
        // second hides it again.
        password.layout(0, 0, 400, 60);
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 30, 0);
        password.dispatchTouchEvent(tap);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.dispatchTouchEvent(tap);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void verifyOtpNeedsSixCharactersAndTheRightCode() throws Exception {
        call("POST", "/register", null, new JSONObject().put("mobile", "9876500003").put("fullName", "Meena")
                .put("email", "meena@example.com").put("password", "secret1"));
        login("9876500003", "secret1");
        VerifyOTPActivity verify = next(VerifyOTPActivity.class);
        Button button = verify.findViewById(R.id.btnVerifyOTP);
        // Strips every non-digit from the SMS text to leave the code.
        String otp = sms.get("9876500003").replaceAll("\\D", "");
        // Any six digits other than the real code; the fallback covers the case where the real
        // code is 000000.
        String wrong = otp.equals("000000") ? "111111" : "000000";
        // Five and seven characters keep the button disabled, and exactly six enables it.
        type(verify, R.id.txtOTP, "12345");
        assertFalse(button.isEnabled());
        type(verify, R.id.txtOTP, "1234567");
        assertFalse(button.isEnabled());
        type(verify, R.id.txtOTP, wrong);
        assertTrue(button.isEnabled());
        verify.onVerifyOTP(button);
        waitFor(() -> toast().equals("Invalid OTP."));
        type(verify, R.id.txtOTP, otp);
        verify.onVerifyOTP(button);
        next(HomeActivity.class);
        assertTrue(UserDataUtil.getOTPVerified(app));
    }

    /**
     * performIdentifierAction runs HomeActivity's selection listener. Idling the looper then
     * applies the fragment commit.
     */
    private HomeActivity open(int item) throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        HomeActivity.navigationView.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    @Test
    public void profileLoadsSavesAndReturnsToBooking() throws Exception {
        String token = customer("9876500004");
        HomeActivity home = open(R.id.nav_profile);
        assertTrue(screen(home) instanceof ProfileFragment);
        waitFor(() -> ((EditText) home.findViewById(R.id.txtFullName)).getText().toString().equals("Asha Rao"));
        assertEquals("asha@example.com", ((EditText) home.findViewById(R.id.txtEmail)).getText().toString());
        type(home, R.id.txtEmail, "not-an-email");
        home.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.email_error), ((EditText) home.findViewById(R.id.txtEmail)).getError().toString());
        type(home, R.id.txtEmail, "asha.rao@example.com");
        home.findViewById(R.id.btnSave).performClick();
        // A successful save takes the customer back to booking and checks the home item.
        waitFor(() -> screen(home) instanceof BookingFragment);
        assertTrue(HomeActivity.navigationView.getMenu().findItem(R.id.nav_home).isChecked());
        // Reads the profile back from the API to show that the new email was stored.
        assertEquals("asha.rao@example.com", call("GET", "/user", token, null).getJSONObject("data").getString("email"));
    }

    private void changePassword(HomeActivity home, String oldPassword, String newPassword, String repeat) {
        type(home, R.id.txtOldPassword, oldPassword);
        type(home, R.id.txtNewPassword, newPassword);
        type(home, R.id.txtRepeatPassword, repeat);
        home.findViewById(R.id.btnChangePassword).performClick();
    }

    @Test
    public void changePasswordChecksTheRulesAndTheOldPassword() throws Exception {
        admin();
        HomeActivity home = open(R.id.nav_change_password);
        // The checks run in this order: old equals new gives a toast, a mismatch gives a toast, a
        // password with a space gives a field error, and only a wrong old password needs the
        // server.
        changePassword(home, ADMIN_PASSWORD, ADMIN_PASSWORD, ADMIN_PASSWORD);
        assertEquals("Current password and new password cannot be same.", toast());
        changePassword(home, ADMIN_PASSWORD, "newpass1", "newpass2");
        assertEquals("Passwords mismatch.", toast());
        changePassword(home, ADMIN_PASSWORD, "new pass", "new pass");
        assertEquals(app.getString(R.string.password_error), ((EditText) home.findViewById(R.id.txtNewPassword)).getError().toString());
        changePassword(home, "wrong12", "newpass1", "newpass1");
        waitFor(() -> toast().equals("Current password is incorrect."));
        changePassword(home, ADMIN_PASSWORD, "newpass1", "newpass1");
        // For an admin, a successful change leads to the ride list, which is the admin's start
        // screen, with its item checked.
        waitFor(() -> screen(home) instanceof HistoryFragment);
        assertEquals("Password updated!", toast());
        assertTrue(HomeActivity.navigationView.getMenu().findItem(R.id.nav_my_rides).isChecked());
        // Logs in through the API with the new password to show the server took it.
        session(ADMIN_MOBILE, "newpass1");
    }

    @Test
    public void savesConfirmedAfterTheUserLeftKeepTheScreenTheUserChose() throws Exception {
        String token = customer("9876500007");
        HomeActivity home = open(R.id.nav_profile);
        waitFor(() -> ((EditText) home.findViewById(R.id.txtFullName)).getText().toString().equals("Asha Rao"));
        // The edit is made before the drawer switches away and the save is pressed.
        type(home, R.id.txtFullName, "Asha R");
        // The drawer's choice is queued on the main thread before the save's answer can be.
        HomeActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_change_password, 0);
        // The save request goes out while the change-password screen is already queued.
        home.findViewById(R.id.btnSave).performClick();
        waitFor(() -> toast().equals("Profile updated successfully!"));
        // The save's answer still shows its toast but must not replace the screen the user moved
        // to.
        assertTrue(screen(home) instanceof ChangePasswordFragment);
        // The same case for a password change: history is chosen before the change is sent, and
        // history must stay.
        HomeActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_rides, 0);
        changePassword(home, "secret1", "secret2", "secret2");
        waitFor(() -> toast().equals("Password updated!"));
        assertTrue(screen(home) instanceof HistoryFragment);
        // Both changes reached the server even though their screens had been left.
        assertEquals("Asha R", call("GET", "/user", token, null).getJSONObject("data").getString("fullName"));
        session("9876500007", "secret2");
    }

    @Test
    public void aRefusedTokenEndsTheSession() throws Exception {
        customer("9876500005");
        // A token the server will not accept, so the profile's first request is refused.
        UserDataUtil.setAccessToken(app, "expired");
        HomeActivity home = open(R.id.nav_profile);
        // The refusal is expected to open MainActivity, clear the stored token and finish the home
        // activity.
        next(MainActivity.class);
        assertEquals(app.getString(R.string.session_error), toast());
        assertNull(UserDataUtil.getAccessToken(app));
        assertTrue(home.isFinishing());
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        customer("9876500006");
        // The logout item calls LogoutUtil instead of opening a screen. The session is cleared and
        // the app goes back to MainActivity.
        HomeActivity home = open(R.id.nav_logout);
        next(MainActivity.class);
        assertNull(UserDataUtil.getAccessToken(app));
        assertFalse(UserDataUtil.getOTPVerified(app));
        assertTrue(home.isFinishing());
    }
}
