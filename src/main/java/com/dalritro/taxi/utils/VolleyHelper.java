/*
 * Turns a Volley error into a user-facing message. The checks run in a fixed order: timeout first,
 * then server or authentication errors, then network errors, and anything else gets the generic
 * message. For server and authentication errors, the text comes from the response body when it can
 * be read.
 */
package com.dalritro.taxi.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalritro.taxi.R;

import org.json.JSONObject;

public class VolleyHelper {
    public static String parseErrorMessage(Object error, Context context) {
        String errorMessage;
        if (error instanceof TimeoutError) {
            errorMessage = context.getResources().getString(R.string.oops_error);
        } else if (isServerProblem(error)) {
            errorMessage = handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            errorMessage = context.getResources().getString(R.string.no_internet);
        } else {
            errorMessage = context.getResources().getString(R.string.generic_error);
        }
        return errorMessage;
    }

    /**
     * This is reached only for ServerError or AuthFailureError, both VolleyError types. The body
     * bytes are decoded with the platform default charset and parsed as JSON, so
     * {"message":"Invalid OTP"} yields "Invalid OTP". A body that is not JSON or lacks a message
     * key falls back to the generic error string.
     */
    private static String handleServerError(Object error, Context context) {
        String message;
        VolleyError volleyError = (VolleyError) error;

        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            try {
                JSONObject jsonResponse = new JSONObject(new String(response.data));
                message = jsonResponse.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
                message = context.getResources().getString(R.string.generic_error);
            }
        } else {
            message = context.getResources().getString(R.string.generic_error);
        }
        return message;
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError || error instanceof AuthFailureError);
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError);
    }
}
