package com.dalritro.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalritro.taxi.utils.UserDataUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import taxiapi.TaxiApiServer;

/**
 * Runs each test against a fresh API stand-in and does the host's part: the JVM's
 * HttpURLConnection, which Volley uses here, knows no PATCH, unlike Android's, so it is lent that
 * method in place of TRACE, which nothing sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String API = "https://api.taxi.example:3000";
    static final String ADMIN_MOBILE = "9000000001";
    static final String ADMIN_PASSWORD = "admin123";

    static {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            int trace = Arrays.asList(names).indexOf("TRACE");
            if (trace >= 0) {
                names[trace] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Map<String, String> sms = new HashMap<>();
    final android.app.Application app = RuntimeEnvironment.getApplication();
    TaxiApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new TaxiApiServer(3000, (mobile, text) -> {
            sms.put(mobile, text);
            System.out.println("SMS to " + mobile + ": " + text);
        }, Map.of(ADMIN_MOBILE, ADMIN_PASSWORD));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Waits until an activity of the app has been started, checks its class and starts it. */
    <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() != null
                && started[0].getComponent().getClassName().startsWith("com.dalritro.taxi."));
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** A call to the API stand-in outside the app, to set up a test. */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = connection.getResponseCode() < 400;
        return new JSONObject(new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    /** Registers and verifies a customer through the API and stores its session as the app would. */
    String customer(String mobile) throws Exception {
        call("POST", "/register", null, new JSONObject().put("mobile", mobile).put("fullName", "Asha Rao")
                .put("email", "asha@example.com").put("password", "secret1"));
        String token = login(mobile, "secret1");
        call("POST", "/verify-otp", token, new JSONObject().put("otp", sms.get(mobile).replaceAll("\\D", "")));
        UserDataUtil.setOTPVerified(app, true);
        return token;
    }

    String admin() throws Exception {
        return login(ADMIN_MOBILE, ADMIN_PASSWORD);
    }

    /** Logs in through the API; the session's data, without storing it in the app. */
    static JSONObject session(String mobile, String password) throws Exception {
        return call("POST", "/login", null, new JSONObject().put("mobile", mobile).put("password", password)).getJSONObject("data");
    }

    private String login(String mobile, String password) throws Exception {
        JSONObject data = session(mobile, password);
        UserDataUtil.setAccessToken(app, data.getString("token"));
        UserDataUtil.setOTPVerified(app, data.getBoolean("isOTPVerified"));
        UserDataUtil.setUserType(app, data.getString("userType"));
        return data.getString("token");
    }
}
