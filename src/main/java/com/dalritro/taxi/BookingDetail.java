/*
 * Shows one taxi booking, loaded from the server by the id in the launching intent, and lets the
 * viewer act on it. onCreate binds the views and decides admin or client from the stored user
 * type, hiding the other role's controls. It then calls fetchBookingDetails, whose response builds
 * the booking object and the directions link and then calls updateUI. Cancelling and status
 * updates send PATCH requests and, on success, fetch the booking again so the screen shows the
 * server's state. Phone taps go through dialPhoneNumber, which keeps the number in tempDialPhone
 * while CALL_PHONE permission is requested so the result callback can retry the call.
 */
package com.dalritro.taxi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyLog;
import com.dalritro.taxi.models.Booking;
import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyResponseListener;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The screen state lives in the fields below, and every network callback writes to them on return.
 */
public class BookingDetail extends AppCompatActivity {
    Context context;
    Button btnStatus, btnCancelRide, btnCancelAdmin, btnContactUs;
    TextView txtBookingDate, txtPickup, txtDrop, txtStatus, txtPreferredVehicle, txtCustomerName, txtCustomerMobile,
            txtTotal, txtDriverName, txtDriverMobile, txtTravels, txtVehicleNumber;
    ImageView imgVehicleIcon;
    ProgressBar progressBar;
    /**
     * Null until the first fetch response arrives; each later fetch replaces it with a new object.
     */
    Booking booking;
    /**
     * bookingId comes from the intent extra "bookingId" and is used by every endpoint;
     * directionsLink stays null until a fetch response has been parsed.
     */
    String bookingId, directionsLink;
    /**
     * Chooses both the endpoints (admin or client paths) and which button groups stay visible.
     */
    boolean isAdmin;
    LinearLayout userButtons, adminButtons, vehicleDetails;
    RelativeLayout priceDetails;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; results with
     * any other code are ignored.
     */
    int REQUEST_PERMISSIONS_REQUEST_CODE = 8989;
    /**
     * Holds the number waiting for the permission answer; a second tap before the answer
     * overwrites it, so only the latest number is dialled.
     */
    String tempDialPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detail);
        context = this;
        progressBar = findViewById(R.id.progressBar);
        // Tints the spinner's drawable with the primary colour; the dialog's progress bar gets the
        // same tint in updateStatus.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        btnStatus = findViewById(R.id.btnStatus);
        btnCancelRide = findViewById(R.id.btnCancelRide);
        btnCancelAdmin = findViewById(R.id.btnCancelAdmin);
        btnContactUs = findViewById(R.id.btnContactUs);
        txtBookingDate = findViewById(R.id.bookingDate);
        txtPickup = findViewById(R.id.txtPickup);
        txtDrop = findViewById(R.id.txtDrop);
        txtStatus = findViewById(R.id.status);
        txtPreferredVehicle = findViewById(R.id.txtPreferredVehicle);
        txtCustomerName = findViewById(R.id.customerName);
        txtCustomerMobile = findViewById(R.id.customerMobile);
        txtTotal = findViewById(R.id.txtTotal);
        txtTravels = findViewById(R.id.travels);
        txtDriverName = findViewById(R.id.driverName);
        txtDriverMobile = findViewById(R.id.driverMobile);
        txtVehicleNumber = findViewById(R.id.vehicleNumber);
        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support number comes from string resources, not from the booking.
                dialPhoneNumber(getResources().getString(R.string.support_mobile));
            }
        });
        txtCustomerMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials whatever text the view shows, which is the value updateUI last set from
                // the booking.
                dialPhoneNumber(txtCustomerMobile.getText().toString());
            }
        });
        txtDriverMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialPhoneNumber(txtDriverMobile.getText().toString());
            }
        });
        imgVehicleIcon = findViewById(R.id.txtPreferredVehicleIcon);
        vehicleDetails = findViewById(R.id.vehicleDetails);
        priceDetails = findViewById(R.id.priceDetails);
        adminButtons = findViewById(R.id.adminButtons);
        userButtons = findViewById(R.id.userButtons);
        String userType = UserDataUtil.getUserType(context);
        // Only the exact string "admin" counts as admin; any other user type takes the client
        // path.
        isAdmin = userType.equals("admin");
        // Admins keep the admin buttons and the contact-customer row; clients lose both and keep
        // only the user buttons.
        if (isAdmin) {
            // show admin buttons
             userButtons.setVisibility(View.GONE);
        } else {
            // show client buttons
            LinearLayout contactCustomer = findViewById(R.id.contactCustomer);
            contactCustomer.setVisibility(View.GONE);
            adminButtons.setVisibility(View.GONE);
        }
        // Read before the fetch because the endpoint path is built from it.
        bookingId = getIntent().getStringExtra("bookingId");
        fetchBookingDetails();
    }

    @Override
    public void onBackPressed() {
        // Going back always opens HomeActivity on its history target, and finish() removes this
        // screen from the back stack.
        Intent back = new Intent(getApplicationContext(), HomeActivity.class);
        back.putExtra("target", "history");
        startActivity(back);
        finish();
    }

    private void fetchBookingDetails() {
        try {
            ProgressBarUtil.showProgressBar(context, progressBar);
            // Example: an admin viewing booking "abc" requests "/admin/booking/abc", while a
            // client requests "/booking/abc".
            String endPoint = (isAdmin) ? "/admin/booking/" : "/booking/";
            endPoint = endPoint + bookingId;
            ApiRequest.makeGetRequest(context, endPoint, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    // On error the spinner is hidden and the server's message is shown; the
                    // booking field and the screen keep their previous values.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(JSONObject body) {
                    ProgressBarUtil.hideProgressBar(context, progressBar);
                    try {
                        // Keys read with getString or getJSONObject must be present or a
                        // JSONException reaches the catch below; keys read with optString fall
                        // back to an empty string.
                        JSONObject data = body.getJSONObject("data");
                        JSONObject userId = data.getJSONObject("userId");
                        booking = new Booking();
                        // isNow is true only when type is "rideNow"; setStatus combines it with
                        // isAdmin to produce the status.
                        boolean isNow = data.getString("type").equals("rideNow");
                        booking.setBookingId(data.getString("_id"));
                        booking.setBookingDate(data.optString("pickUpDate"));
                        booking.setStatus(data.getString("status"), isNow, isAdmin);
                        booking.setPickupFrom(data.getJSONObject("pickUpFrom"));
                        booking.setDropAt(data.getJSONObject("dropAt"));
                        booking.setCost(data.optString("totalPrice"));
                        booking.setPreferredVehicle(data.getString("preferredVehicle"));
                        // totalPrice is read again with getString, so a response without it ends
                        // in the catch block instead of reaching updateUI.
                        booking.setCost(data.getString("totalPrice"));
                        booking.setTravels(data.optString("travels"));
                        booking.setDriverName(data.optString("driverName"));
                        booking.setDriverMobile(data.optString("driverMobile"));
                        booking.setVehicleNumber(data.optString("vehicleNumber"));
                        JSONObject pickup = data.getJSONObject("pickUpFrom");
                        JSONObject drop = data.getJSONObject("dropAt");
                        // Coordinates are kept as strings and later joined into the directions
                        // link without any number parsing.
                        booking.setLocations(pickup.getString("latitude"), pickup.getString("longitude"),
                                drop.getString("latitude"), drop.getString("longitude"));
                        directionsLink = "https://www.google.com/maps/dir/"+ booking.getPickUpLat() + "," +
                                booking.getPickUpLng() + "/" + booking.getDropLat() + "," +
                                booking.getDropLng();
                        // The customer's name and mobile come from the nested userId object, not
                        // from the top level of data.
                        booking.setUserName(userId.getString("fullName"));
                        booking.setMobileNumber(userId.getString("mobile"));
                        // Runs only after every field is set, so the screen never shows a
                        // half-parsed booking.
                        updateUI();
                        } catch (Exception ex) {
                        // The booking field was replaced before parsing started, so after a
                        // failure here it may hold a partly filled object while the screen still
                        // shows the old values.
                        ex.printStackTrace();
                        Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    private void updateUI() {
        // The status code, not the display status, decides visibility and which buttons are
        // enabled.
        String status = booking.getStatusCode();
        // Vehicle and price details are hidden for new, cancelled and error bookings and shown for
        // every other code.
        if (status.equals("new") || status.equals("cancelled") || status.equals("error")) {
            // disable or hide vehicle details
            vehicleDetails.setVisibility(View.GONE);
            priceDetails.setVisibility(View.GONE);
        } else {
            vehicleDetails.setVisibility(View.VISIBLE);
            priceDetails.setVisibility(View.VISIBLE);
        }
        if (isAdmin) {
            // Admins can cancel any booking except completed, cancelled or error ones, which
            // includes new, confirmed and rideStarted.
            if (status.equals("completed") || status.equals("cancelled") || status.equals("error")) {
                disableButton(btnCancelAdmin);
            } else {
                enableButton(btnCancelAdmin);
            }
            // Travels is made visible only for admins here; for clients it keeps its visibility
            // from the layout.
            txtTravels.setVisibility(View.VISIBLE);
        } else {
            // Clients can cancel only while the booking is still new.
            if (status.equals("new")) {
                enableButton(btnCancelRide);
            } else {
                disableButton(btnCancelRide);
            }
        }
        // The texts are filled for both roles, even inside containers hidden above.
        txtBookingDate.setText(booking.getBookingDate());
        txtStatus.setText(booking.getStatus());
        txtPickup.setText(booking.getPickupFrom());
        txtDrop.setText(booking.getDropAt());
        txtCustomerName.setText(booking.getUserName());
        txtCustomerMobile.setText(booking.getMobileNumber());
        txtPreferredVehicle.setText(booking.getPreferredVehicle());
        imgVehicleIcon.setImageResource(booking.getPreferredVehicleIcon());
        txtTotal.setText(booking.getCost());
        txtTravels.setText(booking.getTravels());
        txtDriverName.setText(booking.getDriverName());
        txtDriverMobile.setText(booking.getDriverMobile());
        txtVehicleNumber.setText(booking.getVehicleNumber());
    }

    /**
     * The View parameter lets this serve as a click handler; only Yes leads to cancelRide, and the
     * null No listener just closes the dialog.
     */
    public void confirmCancel(View view) {
        new AlertDialog.Builder(context)
                .setMessage("Are you sure to cancel the ride?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRide();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void cancelRide() {
        try {
            ProgressBarUtil.showProgressBar(context, progressBar);
            // Example: for id "abc", an admin calls "/admin/cancel-booking/abc" and a client calls
            // "/booking/abc/cancel".
            String endPoint = isAdmin ? "/admin/cancel-booking/" + bookingId : "/booking/" + bookingId + "/cancel";
            // The PATCH has no body; the path alone says which booking to cancel.
            ApiRequest.makeJsonObjectRequest(context, endPoint, "PATCH", null,
                    new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponse(JSONObject body) {
                            ProgressBarUtil.hideProgressBar(context, progressBar);
                            try {
                                printToast("Booking cancelled");
                                // Fetching again refreshes the status, and updateUI then disables
                                // the cancel button for the new state.
                                fetchBookingDetails();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            // The spinner was already shown before the exception, so it is hidden here as well.
            ProgressBarUtil.hideProgressBar(context, progressBar);
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads booking directly, so it does nothing until fetchBookingDetails has completed once.
     */
    public void updateStatus(View v) {
        if (booking == null) return;
        // A new dialog is built on each tap, and its fields are filled from the current booking.
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        View dialogLayout = View.inflate(v.getContext(), R.layout.update_status, null);
        final Spinner statusInput = dialogLayout.findViewById(R.id.statusInput);
        final EditText txtAmount = dialogLayout.findViewById(R.id.amount);
        final EditText txtTravels = dialogLayout.findViewById(R.id.txtTravels);
        final EditText txtDriverName = dialogLayout.findViewById(R.id.txtDriverName);
        final EditText txtDriverMobile = dialogLayout.findViewById(R.id.txtDriverMobile);
        final EditText txtVehicleNumber = dialogLayout.findViewById(R.id.txtVehicleNumber);
        // Vehicle numbers are capped at 10 characters and turned to upper case while typing.
        txtVehicleNumber.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10),
                new InputFilter.AllCaps()
        } );
        final ProgressBar dialogProgressBar = dialogLayout.findViewById(R.id.dialogProgressBar);
        dialogProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        // STATUS and labels are parallel arrays: the spinner shows labels[i] and the selected
        // position maps back to STATUS[i].
        final String[] STATUS = new String[]{"new",  "confirmed", "rideStarted", "completed", "cancelled"};
        String[] labels = new String[]{"Booking Created", "Booking Confirmed", "Ride Started", "Ride Completed", "Booking Cancelled"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusInput.setAdapter(adapter);
        String statusCode = booking.getStatusCode();
        // A new booking preselects "confirmed", so the usual next step is the default; codes not
        // in STATUS give indexOf -1.
        if (statusCode.equals("new")) statusCode = "confirmed";
        statusInput.setSelection(Arrays.asList(STATUS).indexOf(statusCode));
        txtAmount.setText(booking.getAmount());
        txtTravels.setText(booking.getTravels());
        txtDriverName.setText(booking.getDriverName());
        txtDriverMobile.setText(booking.getDriverMobile());
        txtVehicleNumber.setText(booking.getVehicleNumber());
        builder.setView(dialogLayout);
        builder.setNegativeButton("Cancel", null);
        // The positive button starts with no listener and is rewired after show(), so pressing
        // Update does not close the dialog and failed checks leave it open.
        builder.setPositiveButton("Update", null);
        final AlertDialog alertDialog = builder.show();
        // getButton is called after builder.show() because the buttons exist only once the dialog
        // is shown.
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int selectedIndex = statusInput.getSelectedItemPosition();
                    final String selectedStatus = STATUS[selectedIndex];
                    final String amount = txtAmount.getText().toString();
                    final String travels = txtTravels.getText().toString();
                    final String driverName = txtDriverName.getText().toString();
                    final String driverMobile = txtDriverMobile.getText().toString();
                    final String vehicleNumber = txtVehicleNumber.getText().toString();
                    // Checks apply only to confirmed, cancelled and rideStarted; new and completed
                    // are sent unchecked, and travels is never checked.
                    if (selectedStatus.equals("confirmed") || selectedStatus.equals("cancelled") || selectedStatus.equals("rideStarted")) {
                        // Only "" and "0" are rejected as amounts; "0.00" or "00" pass this check.
                        if (amount.equals("") || amount.equals("0")) {
                            printToast("Please enter a valid amount.");
                            return;
                        }
                        if (driverName.equals("")) {
                            printToast("Please enter driver name.");
                            return;
                        }
                        if (driverMobile.equals("")) {
                            printToast("Please enter driver mobile number.");
                            return;
                        }
                        if (vehicleNumber.equals("")) {
                            printToast("Please enter vehicle number.");
                            return;
                        }
                    }
                    ProgressBarUtil.showProgressBar(context, dialogProgressBar);
                    JSONObject body = new JSONObject();
                    // Every field is sent as a string, including empty ones when the status skips
                    // the checks.
                    body.put("status", selectedStatus);
                    body.put("totalPrice", amount);
                    body.put("travels", travels);
                    body.put("driverName", driverName);
                    body.put("driverMobile", driverMobile);
                    body.put("vehicleNumber", vehicleNumber);
                    // Always the admin endpoint, whatever isAdmin holds.
                    String endpoint = "/admin/booking/" + bookingId;
                    ApiRequest.makeJsonObjectRequest(context, endpoint, "PATCH", body, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            // On error the dialog stays open with its input intact, so the update
                            // can be sent again.
                            dialogProgressBar.setVisibility(View.GONE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponse(JSONObject body) {
                            ProgressBarUtil.hideProgressBar(context, dialogProgressBar);
                            try {
                                // Fetches again so the screen shows the saved values; the finally
                                // block closes the dialog even if this call throws.
                                fetchBookingDetails();
                                printToast("Booking details updated.");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
                            } finally {
                                alertDialog.dismiss();
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Reached by JSONException from body.put or any other failure before the
                    // request goes out; the dialog stays open.
                    ProgressBarUtil.hideProgressBar(context, dialogProgressBar);
                    printToast(getResources().getString(R.string.generic_error));
                }
            }
        });
    }

    /**
     * With permission granted, ACTION_CALL places the call straight away; without it the number is
     * stored and permission is requested.
     */
    private void dialPhoneNumber(String phoneNumber) {
        if (checkPermissions()) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } else {
            tempDialPhone = phoneNumber;
            startCallPhonePermissionRequest();
        }
    }


    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCallPhonePermissionRequest() {
        // Below API 23 no runtime request is made, so a tap without permission does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(VolleyLog.TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is now granted, so this call goes straight to ACTION_CALL with the
                // stored number.
                dialPhoneNumber(tempDialPhone);
            } else {
                // A denial opens this app's system settings page so the user can grant the
                // permission there; this happens on every denial.
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.dalritro.taxi", null);
                settingsIntent.setData(uri);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            }
        }
    }

    private void printToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void disableButton(Button btn) {
        // A disabled button is greyed out and ignores taps; enableButton undoes both.
        btn.setEnabled(false);
        btn.setBackgroundColor(Color.GRAY);
        btn.setTextColor(getResources().getColor(R.color.grey_300));
    }

    private void enableButton(Button btn) {
        btn.setEnabled(true);
        btn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        btn.setTextColor(getResources().getColor(R.color.white));
    }

    public void viewDirections(View v) {
        // the link is only known once the booking has loaded
        if (directionsLink != null) {
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(directionsLink));
            startActivity(navigationIntent);
        }
    }

    /**
     * Shares the same link as plain text through a chooser, and only after a booking has loaded.
     */
    public void shareDirections(View v) {
        if (directionsLink != null) {
            Intent directionsIntent = new Intent();
            directionsIntent.setAction(Intent.ACTION_SEND);
            directionsIntent.setType("text/plain");
            directionsIntent.putExtra(Intent.EXTRA_TEXT, directionsLink);
            startActivity(Intent.createChooser(directionsIntent, "Share Directions"));
        }
    }
}
