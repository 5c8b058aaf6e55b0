/*
 * Shows the signed-in user's full name and email in an editable form, loading them from the server
 * and saving edits back. onCreateView binds the views, adds the validation rules and calls
 * getProfile, which sends a GET to "/user" and fills both fields from the response's "data"
 * object. The save button runs saveProfile, which validates the fields and sends a PATCH to
 * "/user" with both of them. After a successful save, it swaps the screen to HistoryFragment for
 * "admin" users or to BookingFragment for everyone else, and checks the matching item in
 * HomeActivity's navigation menu.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Bound in onCreateView; getProfile writes into these fields when its response arrives, and
     * saveProfile reads them back.
     */
    private EditText txtFullName, txtEmail;
    private ProgressBar progressBar;
    private AwesomeValidation awesomeValidation;
    private Button btnSave;
    /**
     * The context from onAttach. All toasts, progress-bar calls and requests below use it.
     */
    private Context parentContext;

    /**
     * Kept empty and public so the framework can re-create the fragment through its no-argument
     * constructor.
     */
    public ProfileFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_profile, container, false);

        txtFullName = view.findViewById(R.id.txtFullName);
        txtEmail=view.findViewById(R.id.txtEmail);
        progressBar = view.findViewById(R.id.progressBar);
        // Both rules are checked together in saveProfile, and both must pass before any request is
        // sent.
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        awesomeValidation.addValidation(txtEmail, Patterns.EMAIL_ADDRESS,getResources().getString(R.string.email_error));
        // Allows only letters and whitespace, with at least one character: "Ann Lee" passes, while
        // "Ann2" and an empty field fail.
        awesomeValidation.addValidation(txtFullName,"^[A-Za-z\\s]{1,}$",getResources().getString(R.string.name_error));

        btnSave=view.findViewById(R.id.btnSave);

        // The request is asynchronous, so the fields fill in later; anything typed before the
        // response arrives is overwritten by setText.
        getProfile();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });


        return  view;
    }

    private void saveProfile() {

        if(awesomeValidation.validate()) {
            String email = txtEmail.getText().toString();
            String fullName= txtFullName.getText().toString();
            try {
                 // The bar is shown before the request, and each callback below takes it down
                 // again.
                 ProgressBarUtil.showProgressBar(parentContext, progressBar);
                JSONObject jsonBody=new JSONObject();
                jsonBody.put("email",email);
                jsonBody.put("fullName",fullName);
                // The request body has the form {"email": ..., "fullName": ...}, sent with the
                // PATCH method.
                ApiRequest.makeJsonObjectRequest(parentContext, "/user", "PATCH", jsonBody, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(parentContext, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressBarUtil.hideProgressBar(parentContext, progressBar);
                        printToast("Profile updated successfully!");
                        // The fragment manager and navigation calls below need the fragment
                        // attached; if the user has left this screen while the request was in
                        // flight, navigation is skipped, but the toast above has already been
                        // shown.
                        if (!isAdded()) return;
                        String userType= UserDataUtil.getUserType(parentContext);
                        // Only the exact string "admin" leads to the history screen; any other
                        // type, such as "user", leads to booking.
                        if(userType.equals("admin")) {
                            getFragmentManager().beginTransaction().replace(R.id.screen, new HistoryFragment()).commit();
                            // Checking the menu item keeps the drawer highlight in step with the
                            // fragment just shown.
                            HomeActivity.navigationView.getMenu().findItem(R.id.nav_my_rides).setChecked(true);
                        }
                        else {
                            getFragmentManager().beginTransaction().replace(R.id.screen, new BookingFragment()).commit();
                            HomeActivity.navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                        }

                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(parentContext, R.string.generic_error,Toast.LENGTH_LONG).show();
            }
        }
    }

    private void getProfile() {
            try {
                ProgressBarUtil.showProgressBar(parentContext, progressBar);
                ApiRequest.makeGetRequest(parentContext,"/user", new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(parentContext, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressBarUtil.hideProgressBar(parentContext, progressBar);
                        try {
                            // Expects {"data": {"fullName": ..., "email": ...}}. Both keys are
                            // read before either field is set, so if one key is missing the
                            // JSONException leaves both fields unchanged.
                            JSONObject data = response.getJSONObject("data");
                            String fullName = data.getString("fullName");
                            String email = data.getString("email");
                            txtFullName.setText(fullName);
                            txtEmail.setText(email);
                        }
                        catch (JSONException jsonException)
                        {
                            jsonException.printStackTrace();
                            Toast.makeText(parentContext, R.string.generic_error,Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(parentContext, R.string.generic_error,Toast.LENGTH_LONG).show();
            }
    }

    /**
     * The lifecycle calls this before onCreateView, so parentContext is already set when
     * getProfile runs.
     */
    public void onAttach(Context context){
        this.parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void printToast(String msg)
    {
        Toast.makeText(parentContext, msg, Toast.LENGTH_LONG).show();
    }

}
