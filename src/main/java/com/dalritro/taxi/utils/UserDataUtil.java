/*
 * Reads and writes the session's access token, OTP-verified flag and user type in one private
 * SharedPreferences file named by PREF. Every write uses commit, which saves synchronously on the
 * calling thread before returning.
 */
package com.dalritro.taxi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataUtil {
    public static final String PREF = "nigaTaxiPref";

    public static String getAccessToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Returns null when no token has been stored, or after clearUserData.
        return sharedPref.getString("accessToken", null);
    }

    public static void setAccessToken(Context context, String accessToken) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("accessToken", accessToken);
        editor.commit();
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setOTPVerified(Context context, Boolean isOTPVerified) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isOTPVerified", isOTPVerified);
        editor.commit();
    }

    public static boolean getOTPVerified(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isOTPVerified", false);
    }

    public static void setUserType(Context context, String userType) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userType", userType);
        editor.commit();
    }

    public static String getUserType(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharedPref.getString("userType", null);
    }

    /**
     * Storing null for a string key removes it, so after this call getAccessToken and getUserType
     * return null and getOTPVerified returns false. The three writes are separate commits, not one
     * atomic edit.
     */
    public static void clearUserData(Context context) {
        setAccessToken(context, null);
        setOTPVerified(context, false);
        setUserType(context, null);
    }
}
