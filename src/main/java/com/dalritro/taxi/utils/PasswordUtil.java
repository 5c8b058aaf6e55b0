/*
 * Touch handler that switches a password field between masked and plain text when the icon on its
 * right is tapped.
 */
package com.dalritro.taxi.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalritro.taxi.R;

public class PasswordUtil {
    public static boolean onTouch(MotionEvent event, EditText editText) {
        // Index of the right-hand drawable in the left, top, right, bottom array from
        // getCompoundDrawables; without one there, the bounds lookup throws NullPointerException.
        final int DRAWABLE_RIGHT = 2;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release counts as an icon tap when its screen x is at or beyond the view's right
            // edge minus the icon width.
            if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (editText.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility, 0);
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0);
                }
                // Returning true consumes the event; all other touches return false so the field
                // still handles them normally.
                return true;
            }
        }
        return false;
    }
}
