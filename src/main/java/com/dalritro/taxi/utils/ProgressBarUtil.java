/*
 * Shows or hides a progress bar and blocks or restores touch input on the Activity's window along
 * with it. Each show therefore needs a matching hide, or the screen stays untouchable. The context
 * must be an Activity.
 */
package com.dalritro.taxi.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class ProgressBarUtil {
    public static void showProgressBar(Context context, ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        Activity activity = (Activity) context;
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void hideProgressBar(Context context, ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
        Activity activity = (Activity) context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
