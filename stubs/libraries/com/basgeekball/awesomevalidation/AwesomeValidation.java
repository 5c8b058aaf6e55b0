/*
 * Stand-in for AwesomeValidation (com.basgeekball.awesomevalidation), which no registry here
 * serves: the four addValidation forms the app calls and validate(). Each field's whole text must
 * match its rule; a failing field gets setError(message), a passing one setError(null).
 */
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private final List<EditText> fields = new ArrayList<>();
    private final List<Pattern> rules = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgId);
    }

    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgId) {
        addValidation((EditText) activity.findViewById(viewId), pattern, activity.getString(errMsgId));
    }

    public void addValidation(EditText editText, String regex, String errMsg) {
        addValidation(editText, Pattern.compile(regex), errMsg);
    }

    public void addValidation(EditText editText, Pattern pattern, String errMsg) {
        fields.add(editText);
        rules.add(pattern);
        messages.add(errMsg);
    }

    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < fields.size(); i++) {
            boolean matches = rules.get(i).matcher(fields.get(i).getText()).matches();
            fields.get(i).setError(matches ? null : messages.get(i));
            valid &= matches;
        }
        return valid;
    }
}
