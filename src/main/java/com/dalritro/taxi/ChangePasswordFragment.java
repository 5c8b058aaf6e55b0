/*
 * Lets a signed-in user change their password. All three fields must match a pattern of six or
 * more word characters. Local checks then reject a new password equal to the old one or a repeat
 * that differs. Only after that is a PATCH sent to /user/change-password through ApiRequest. On
 * success the fragment replaces itself in the R.id.screen container, with HistoryFragment for
 * admins or BookingFragment otherwise, and checks the matching item in HomeActivity's static
 * navigation menu. parentContext, captured in onAttach, serves the toasts, the request and the
 * user-type lookup.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private EditText txtRepeatPassword;
    private AwesomeValidation awesomeValidation;
    private Button btnSubmit;
    private Context parentContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        txtOldPassword = view.findViewById(R.id.txtOldPassword);
        txtNewPassword = view.findViewById(R.id.txtNewPassword);
        txtRepeatPassword = view.findViewById(R.id.txtRepeatPassword);

        // At least six word characters
        String regex = "^\\w{6,}$";
        String message = getResources().getString(R.string.password_error);

        // BASIC style shows the message on each failing field; with the shared pattern "abc12"
        // fails for being five characters and "abc 1234" fails because a space is not a word
        // character.
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        awesomeValidation.addValidation(txtOldPassword, regex, message);
        awesomeValidation.addValidation(txtNewPassword, regex, message);
        awesomeValidation.addValidation(txtRepeatPassword, regex, message);

        btnSubmit = view.findViewById(R.id.btnChangePassword);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        return view;
    }


    @Override
    public void onAttach(Context context) {
        // Stored before any view exists, because onSubmit and the response callbacks use it for
        // toasts and for the request.
        this.parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The checks run in a fixed order: format rules, then same-as-current, then repeat mismatch. A
     * request is sent only when all of them pass.
     */
    private void onSubmit() {
        String oldPassword = txtOldPassword.getText().toString();
        String newPassword = txtNewPassword.getText().toString();
        String repeatPassword = txtRepeatPassword.getText().toString();

        // validate() evaluates all three registered rules at once; if any fails, the field errors
        // are shown and nothing else runs.
        if (!awesomeValidation.validate()) {
            return;
        }

        // Example: current "secret12" and new "secret12" pass the format rule but stop here with a
        // toast, and no request is made.
        if (oldPassword.equals(newPassword)) {
            printToast("Current password and new password cannot be same.");
        } else if (!newPassword.equals(repeatPassword)) {
            printToast("Passwords mismatch.");
        } else {
            try {
                JSONObject request = new JSONObject();
                request.put("oldPassword", oldPassword);
                request.put("newPassword", newPassword);
                ApiRequest.makeJsonObjectRequest(parentContext, "/user/change-password", "PATCH", request, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        printToast(message);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success is read from data.password_updated. A missing data object or
                            // key throws a JSONException, which the catch below turns into the
                            // generic error toast.
                            boolean passwordChanged = response.getJSONObject("data").getBoolean("password_updated");

                            if (passwordChanged) {
                                printToast("Password updated!");
                                // The reply can arrive after the user has left this screen. The
                                // success toast is still shown, but the navigation is skipped when
                                // the fragment no longer has a host, because it needs the fragment
                                // manager.
                                if (!isAdded()) return;

                                // The next screen depends on the user type stored at login, not on
                                // anything in this response.
                                if (UserDataUtil.getUserType(parentContext).equals("admin")) {
                                    getFragmentManager().beginTransaction().replace(R.id.screen, new HistoryFragment()).commit();
                                    HomeActivity.navigationView.getMenu().findItem(R.id.nav_my_rides).setChecked(true);
                                } else {
                                    getFragmentManager().beginTransaction().replace(R.id.screen, new BookingFragment()).commit();
                                    HomeActivity.navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                                }
                            } else {
                                // When the server reports password_updated as false, its top-level
                                // message is shown as the reason.
                                String errorMessage = response.getString("message");
                                printToast(errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void printToast(String message) {
        Toast.makeText(parentContext, message, Toast.LENGTH_LONG).show();
    }
}
