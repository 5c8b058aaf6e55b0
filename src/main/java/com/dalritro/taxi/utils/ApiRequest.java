/*
 * Sends JSON requests to the app's server through Volley and hands the results to a
 * VolleyResponseListener. Each request joins a fixed server base to the given path, gets its
 * headers from RequestUtil when Volley sends it, and is queued on RequestUtil's shared queue. Both
 * methods handle errors the same way: a 401 reply ends the session, and every other failure
 * becomes a message built by VolleyHelper.
 */
package com.dalritro.taxi.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalritro.taxi.R;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {
    /**
     * Matching is exact and case-sensitive, so "get", "HEAD" or any other value becomes GET, and a
     * null name throws NullPointerException.
     */
    private static int getHttpMethod(String method) {
        int httpMethod;
        switch (method) {
            case "POST":
                httpMethod = Request.Method.POST;
                break;
            case "PUT":
                httpMethod = Request.Method.PUT;
                break;
            case "PATCH":
                httpMethod = Request.Method.PATCH;
                break;
            case "DELETE":
                httpMethod = Request.Method.DELETE;
                break;
            default:
                httpMethod = Request.Method.GET;
        }
        return httpMethod;
    }

    /**
     * The params object is sent as the JSON request body. The context must be an Activity, since
     * the 401 path passes it to LogoutUtil, which casts it.
     */
    public static void makeJsonObjectRequest(final Context context, String path, String method, JSONObject params, final VolleyResponseListener listener) {
        String url = "https://api.taxi.example:3000" + path;
        int httpMethod = getHttpMethod(method);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (httpMethod, url, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a 401 the listener is never called: the user sees a session error
                        // toast and is logged out, so callers must not wait on onError for this
                        // case.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            Toast.makeText(context, R.string.session_error, Toast.LENGTH_SHORT).show();
                            LogoutUtil.logout(context);
                        } else {
                            // Errors with no HTTP response, such as timeouts or lost connections,
                            // also arrive here.
                            String errorMessage = VolleyHelper.parseErrorMessage(error, context);
                            listener.onError(errorMessage);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestUtil.setHeaders(context);
                    }
                };
        RequestUtil.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Same flow as makeJsonObjectRequest, but always a GET with no body.
     */
    public static void makeGetRequest(final Context context, String path, final VolleyResponseListener listener) {
        String url = "https://api.taxi.example:3000" + path;
        int httpMethod = getHttpMethod("GET");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (httpMethod, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            Toast.makeText(context, R.string.session_error, Toast.LENGTH_SHORT).show();
                            LogoutUtil.logout(context);
                        } else {
                            String errorMessage = VolleyHelper.parseErrorMessage(error, context);
                            listener.onError(errorMessage);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestUtil.setHeaders(context);
                    }
                };
        RequestUtil.getInstance(context).addToRequestQueue(jsObjRequest);
    }
}
