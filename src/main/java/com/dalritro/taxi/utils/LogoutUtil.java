/*
 * Ends the session by clearing stored user data, opening MainActivity and finishing the current
 * Activity; a non-Activity context throws ClassCastException.
 */
package com.dalritro.taxi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalritro.taxi.MainActivity;

public class LogoutUtil {
    static public void logout(Context context) {
        Activity activity = (Activity) context;
        UserDataUtil.clearUserData(context);
        activity.startActivity(new Intent(context, MainActivity.class));
        activity.finish();
    }
}
