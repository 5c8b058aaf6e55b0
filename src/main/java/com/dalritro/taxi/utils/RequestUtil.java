package com.dalritro.taxi.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one Volley request queue of the app, built on the application context so that it
 * outlives the activities that queue requests.
 */
public class RequestUtil {
    private static RequestUtil instance;
    private final RequestQueue requestQueue;

    private RequestUtil(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestUtil getInstance(Context context) {
        if (instance == null) {
            instance = new RequestUtil(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * JSON content type, and the stored access token once the user has logged in.
     */
    public static Map<String, String> setHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String accessToken = UserDataUtil.getAccessToken(context);
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }
}
