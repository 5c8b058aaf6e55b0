/*
 * Lets the user pick a pickup point, a drop point and a vehicle class on a map, then posts a
 * booking and opens its detail screen. A point comes either from the Places autocomplete screen or
 * from panning the map so the fixed centre pin rests on a spot. Either way it is reverse-geocoded
 * into an Address whose text fills the matching field. The shared selectedLocation value ("pickup"
 * or "drop") decides which field each result fills and which pin icon shows. The map is built only
 * once fine location permission is held, either at view creation or after the permission prompt
 * returns. Ride now books after a yes/no prompt; ride later first asks for a date and time that is
 * not in the past.
 */
package com.dalritro.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyLog;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.textfield.TextInputLayout;
import com.dalritro.taxi.utils.AddressUtil;
import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.VolleyResponseListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the click listener only for the four vehicle buttons; the ride buttons and both
 * address fields get their own anonymous listeners.
 */
public class BookingFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until onMapReady runs; setCameraFocus and the camera-idle listener both use it.
     */
    private GoogleMap googleMap;
    /**
     * Stays null until initializeMap runs, which is why every lifecycle forward below checks it
     * first.
     */
    private MapView mapView;

    private EditText txtPickup;
    private EditText txtDrop;
    private TextInputLayout txtPickupLayout;
    private TextInputLayout txtDropLayout;
    private ImageView pin;
    private Button btnRideNow;
    private Button btnRideLater;
    private Button btnMicro;
    private Button btnMini;
    private Button btnSUV;
    private Button btnVan;

    /**
     * The vehicle button now drawn as selected; null before the first selection.
     */
    private Button btnPrevSelection;
    /**
     * Light icon of btnPrevSelection, put back on it when another vehicle is chosen; -1 means
     * nothing is selected yet.
     */
    private int prevIcon;

    private View rootView;
    /**
     * Kept with rootView so the map can still be created later from onRequestPermissionsResult,
     * after onCreateView has returned.
     */
    private Bundle savedInstanceState;

    /**
     * Either "pickup" or "drop"; every autocomplete result and every map pan is written to the
     * field this names.
     */
    private String selectedLocation;
    private Address pickupAddress;
    /**
     * Can hold a point whose geocoding failed, leaving pickupAddress null; booking checks the
     * Address, not this value.
     */
    private LatLng pickupLatLng;
    private Address dropAddress;
    private LatLng dropLatLng;
    /**
     * One of "micro", "mini", "suv" or "van", sent as-is in the booking request.
     */
    private String preferredVehicle;

    /**
     * Set in onAttach, which runs before onCreateView, so it is ready for Places, Geocoder, toasts
     * and requests.
     */
    private Context parentContext;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Both request codes are handled the same way in onActivityResult.
     */
    final int PICKUP_AUTOCOMPLETE_REQUEST_CODE = 1;
    final int DROP_AUTOCOMPLETE_REQUEST_CODE = 2;

    /**
     * Matched in onRequestPermissionsResult to pick out this prompt's answer.
     */
    final int REQUEST_PERMISSIONS_REQUEST_CODE = 222;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_booking, container, false);

        //Init
        btnPrevSelection = null;
        // Reset so the setPreferredVehicle call below finds no earlier button to restore.
        prevIcon = -1;

        //Inputs
        txtPickup = view.findViewById(R.id.pickup);
        txtDrop = view.findViewById(R.id.drop);

        // Label Layout
        txtPickupLayout = view.findViewById(R.id.pickup_layout);
        txtDropLayout = view.findViewById(R.id.drop_layout);

        // Pin
        pin = view.findViewById(R.id.pin);

        //Buttons
        btnMicro = view.findViewById(R.id.btnMicro);
        btnMini = view.findViewById(R.id.btnMini);
        btnSUV = view.findViewById(R.id.btnSUV);
        btnVan = view.findViewById(R.id.btnVan);
        btnRideNow = view.findViewById(R.id.btnRideNow);
        btnRideLater = view.findViewById(R.id.btnRideLater);

        btnRideLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRideLater(v);
            }
        });

        btnRideNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRideNow();
            }
        });

        btnMicro.setOnClickListener(this);
        btnMini.setOnClickListener(this);
        btnSUV.setOnClickListener(this);
        btnVan.setOnClickListener(this);
        // Micro starts as the selected vehicle, so preferredVehicle holds a value from the start.
        setPreferredVehicle("micro", btnMicro, R.drawable.ic_micro, R.drawable.ic_micro_dark);


        // The decoded bytes are read as UTF-8 into mapApiKey for Places.initialize; if that
        // conversion throws, mapApiKey stays null.
        byte[] b = Base64.decode("QUl6YVN5RFVzTGpISW8wODFyR3RFS3hyODhmYWlCajlPU0hpNjRN", Base64.DEFAULT);
        String mapApiKey = null;
        try {
            mapApiKey = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Places must be initialized before launchAutocomplete can build its intent.
        Places.initialize(parentContext, mapApiKey);

        // Used by getLastLocation once the map is ready.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        txtPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field or a second tap on the already selected field opens search;
                // otherwise the tap only recentres on the stored point. For example, with pickup
                // selected and drop already filled, one tap on drop just moves the camera there,
                // and a second tap opens search.
                if (txtPickup.getText().toString().equals("") || selectedLocation.equals("pickup")) {
                    launchAutocomplete(PICKUP_AUTOCOMPLETE_REQUEST_CODE);
                } else if (pickupLatLng != null) {
                    setCameraFocus(pickupLatLng);
                }
                setPinType("pickup");
                setSelectedLocation("pickup");
            }
        });

        txtDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtDrop.getText().toString().equals("") || selectedLocation.equals("drop")) {
                    launchAutocomplete(DROP_AUTOCOMPLETE_REQUEST_CODE);
                } else if (dropLatLng != null) {
                    setCameraFocus(dropLatLng);
                }
                setPinType("drop");
                setSelectedLocation("drop");
            }
        });

        // Pickup starts selected, so the first camera-idle event fills the pickup field.
        setSelectedLocation("pickup");

        mapView = null;
        this.rootView = view;
        this.savedInstanceState = savedInstanceState;

        // setMyLocationEnabled in initializeMap needs location permission, so without it the map
        // waits for the prompt's answer.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            initializeMap(view, savedInstanceState);
        }

        return view;
    }

    /**
     * Highlights the chosen field's layout and restores the plain background on the other.
     * Elevation is set only on Lollipop and later, since setElevation does not exist before it.
     */
    private void setSelectedLocation(String loc) {
        selectedLocation = loc;
        TextInputLayout focusedInput = loc.equals("pickup") ? txtPickupLayout : txtDropLayout;
        TextInputLayout blurInput = loc.equals("pickup") ? txtDropLayout : txtPickupLayout;
        Drawable focusBg = getResources().getDrawable(R.drawable.autocomplete_focused);
        Drawable blurBg = getResources().getDrawable(R.drawable.autocomplete_background);
        focusedInput.setBackground(focusBg);
        blurInput.setBackground(blurBg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            focusedInput.setElevation(25);
            blurInput.setElevation(0);
        }
    }

    /**
     * Swaps the centre pin icon so it shows which point a map pan will set.
     */
    private void setPinType(String loc) {
        int newPin = loc.equals("pickup") ? R.drawable.ic_pickup_pin : R.drawable.ic_drop_pin;
        pin.setImageDrawable(getResources().getDrawable(newPin));
    }

    @Override
    public void onClick(View v) {
        // Maps each vehicle button id to its name and its light and dark icons; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btnMicro:
                setPreferredVehicle("micro", btnMicro, R.drawable.ic_micro, R.drawable.ic_micro_dark);
                break;
            case R.id.btnMini:
                setPreferredVehicle("mini", btnMini, R.drawable.ic_mini, R.drawable.ic_mini_dark);
                break;
            case R.id.btnSUV:
                setPreferredVehicle("suv", btnSUV, R.drawable.ic_suv, R.drawable.ic_suv_dark);
                break;
            case R.id.btnVan:
                setPreferredVehicle("van", btnVan, R.drawable.ic_van, R.drawable.ic_van_dark);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the picker for the coordinates only and limits results to the "IN" country code; the
     * request code just lets onActivityResult recognise the reply.
     */
    private void launchAutocomplete(int requestCode) {
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setCountry("IN")
                .build(parentContext);
        // Started from the fragment so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, requestCode);
    }


    /**
     * The point is geocoded into its field and the camera moved; onCameraIdle then finds the point
     * already stored. The result goes to the field named by selectedLocation, whatever the request
     * code. A cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == PICKUP_AUTOCOMPLETE_REQUEST_CODE || requestCode == DROP_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng latLng = place.getLatLng();
                if (latLng != null) {
                    if (selectedLocation.equals("pickup")) {
                        setPickupAddress(latLng);
                        Drawable icon = getResources().getDrawable(R.drawable.ic_pickup_pin);
                        pin.setImageDrawable(icon);
                    } else {
                        setDropAddress(latLng);
                        Drawable icon = getResources().getDrawable(R.drawable.ic_drop_pin);
                        pin.setImageDrawable(icon);
                    }
                    setCameraFocus(latLng);
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // On a picker error only the status is logged and a toast is shown; the stored
                // points are left as they were.
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(VolleyLog.TAG, status.getStatusMessage());
                printToast("An unexpected error occurred.");
            }
        }
    }

    /**
     * MapView needs host lifecycle calls forwarded by hand. onResume is called here too because,
     * when this runs from the permission result, the fragment's onResume has already passed while
     * mapView was still null.
     */
    private void initializeMap(View view, Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            // Failures are only printed, so getMapAsync is still attempted.
            MapsInitializer.initialize(parentContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                // Needs fine location permission, which is why this method is only reached after
                // checkPermissions passes or the prompt is granted.
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // The camera centre, under the fixed pin, is taken as the chosen point.
                        // Coordinates are compared exactly, so any pan, however small, triggers a
                        // new geocode. If the selected field has no stored point yet, the first
                        // idle always geocodes.
                        LatLng latLng = googleMap.getCameraPosition().target;
                        if (selectedLocation.equals("pickup")) {
                            if (pickupLatLng != null) {
                                if (pickupLatLng.latitude != latLng.latitude || pickupLatLng.longitude != latLng.longitude) {
                                    setPickupAddress(latLng);
                                }
                            } else {
                                setPickupAddress(latLng);
                            }
                        } else if (selectedLocation.equals("drop")) {
                            if (dropLatLng != null) {
                                if (dropLatLng.latitude != latLng.latitude || dropLatLng.longitude != latLng.longitude) {
                                    setDropAddress(latLng);
                                }
                            } else {
                                setDropAddress(latLng);
                            }
                        }
                    }
                });

                // Change the button position
                View locationButton = ((View) mapView.findViewById(Integer.parseInt("1"))
                        .getParent())
                        .findViewById(Integer.parseInt("2"));

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
                        .getLayoutParams();
                // position at the bottom
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.setMargins(0, 0, 80, 350);

                // Called only here, after googleMap is set, because setCameraFocus needs the map.
                getLastLocation();
            }
        });
    }

    /**
     * Coordinates are stored before geocoding, so a failed lookup leaves pickupLatLng set but
     * pickupAddress null. Validation then rejects the booking. The field text and hint colour only
     * change on success, so older text stays shown after a failure.
     */
    private void setPickupAddress(LatLng latLng) {
        pickupLatLng = latLng;
        pickupAddress = getAddressFromLocation(latLng.latitude, latLng.longitude);
        if (pickupAddress != null) {
            txtPickupLayout.setDefaultHintTextColor(ColorStateList.valueOf(getResources().getColor(R.color.pickupHint)));
            txtPickup.setText(AddressUtil.formatAddress(pickupAddress));
        }
    }

    /**
     * Same steps as setPickupAddress, for the drop field, with the drop hint colour.
     */
    private void setDropAddress(LatLng latLng) {
        dropLatLng = latLng;
        dropAddress = getAddressFromLocation(latLng.latitude, latLng.longitude);
        if (dropAddress != null) {
            txtDropLayout.setDefaultHintTextColor(ColorStateList.valueOf(getResources().getColor(R.color.dropHint)));
            txtDrop.setText(AddressUtil.formatAddress(dropAddress));
        }
    }

    /**
     * Returns the first of at most one English-locale result. An empty list and a thrown exception
     * both show the same toast and return null, so callers only need to check for null.
     */
    private Address getAddressFromLocation(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(parentContext, Locale.ENGLISH);
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    latitude, longitude, 1);
            if (addressList.size() > 0) {
                return addressList.get(0);
            } else {
                printToast("Could not get address..!");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            printToast("Could not get address..!");
            return null;
        }
    }

    /**
     * Animates to zoom 16 centred on the point, using the map stored by onMapReady. When the
     * animation ends, the camera-idle listener sees the new centre.
     */
    private void setCameraFocus(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to the given location
                .zoom(16)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * prevBtnIcon is the new button's light icon, saved now for when it is later deselected. For
     * example, with micro selected, tapping SUV darkens SUV with ic_suv_dark, restores micro with
     * the saved ic_micro, then saves ic_suv.
     */
    private void setPreferredVehicle(String vehicle, Button newBtn, int prevBtnIcon, int darkIcon) {
        preferredVehicle = vehicle;
        newBtn.setTextColor(getResources().getColor(R.color.white));
        newBtn.setBackground(getResources().getDrawable(R.drawable.vehicle_background_dark));
        newBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(darkIcon), null, null);
        // Re-tapping the selected button skips the restore, so it stays dark.
        if (btnPrevSelection != null && btnPrevSelection != newBtn) {
            btnPrevSelection.setTextColor(getResources().getColor(R.color.colorPrimary));
            btnPrevSelection.setBackground(getResources().getDrawable(R.drawable.vehicle_background));
            btnPrevSelection.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(prevIcon), null, null);
        }
        btnPrevSelection = newBtn;
        prevIcon = prevBtnIcon;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only once initializeMap has created the map; this also applies to the other
        // lifecycle methods below.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Stored before the super call so it is set by the time onCreateView runs.
        parentContext = context;
        super.onAttach(context);
    }

    /**
     * Only fine location is checked; the map and last-location calls depend on it.
     */
    private boolean checkPermissions() {
        int permissionState = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationPermissionRequest() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Thin wrapper around startLocationPermissionRequest.
     */
    private void requestPermissions() {
        startLocationPermissionRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the prompt was interrupted, and nothing is built; a grant
        // builds the map with the view and bundle kept from onCreateView.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(VolleyLog.TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeMap(rootView, savedInstanceState);
            } else {
                // Permission denied.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                Uri uri = Uri.fromParts("package",
                        "com.dalritro.taxi", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * A successful task can still return null, for example when no location is cached; that case
     * takes the error branch too. The listener is tied to the activity, so it is dropped when the
     * activity stops.
     */
    private void getLastLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location mLastLocation = task.getResult();
                            LatLng myCurrentLocation = new LatLng(mLastLocation.getLatitude(),
                                    mLastLocation.getLongitude());
                            setCameraFocus(myCurrentLocation);
                        } else {
                            System.out.println(task.getException());
                            Toast.makeText(getContext(), "Error on fetching your location.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Uses parentContext so toasts work from the async callbacks here as well.
     */
    private void printToast(String str) {
        Toast.makeText(parentContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Validation runs before the dialog opens, so a missing point never reaches the date picker.
     */
    private void onRideLater(View view) {
        if (!isBookingDetailsValid()) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

        final View dialogView = View.inflate(view.getContext(), R.layout.date_time_picker, null);

        builder.setView(dialogView);
        builder.setNegativeButton("Cancel", null);
        // Buttons are added with null listeners; the positive one is replaced after show(),
        // because getButton returns a button only once the dialog is shown.
        builder.setPositiveButton("Book", null);

        final AlertDialog alertDialog = builder.show();

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the default listener stops the auto-dismiss, so the dialog stays open while a
        // past date is rejected.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                // DatePicker months are zero-based, like GregorianCalendar's, so they pass
                // straight through; seconds are zero. For example, month index 2, hour 9 and
                // minute 5 format as month "03" and time "09:05".
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                Date rideDate = calendar.getTime();
                String selectedDate = sdf.format(rideDate);
                // Now includes seconds, so picking the current minute fails: at 10:30:20, a choice
                // of 10:30 becomes 10:30:00, which is in the past.
                if (rideDate.before(new Date())) {
                    printToast("Booking date cannot be in past. Please select a valid date.");
                } else {
                    bookRide(selectedDate);
                    alertDialog.dismiss();
                }
            }
        });
    }

    private void onRideNow() {
        if (!isBookingDetailsValid()) return;
        new AlertDialog.Builder(parentContext)
                .setMessage("Are you sure to confirm booking now?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A null time marks the booking as ride now in bookRide.
                        bookRide(null);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Checks run in order, and only the first missing item is reported.
     */
    private boolean isBookingDetailsValid() {
        if (pickupAddress == null) {
            printToast("Please select pickup location");
            return false;
        }

        if (dropAddress == null) {
            printToast("Please select drop location");
            return false;
        }

        if (preferredVehicle == null) {
            printToast("Please select preferred vehicle");
            return false;
        }

        return true;
    }

    private void bookRide(String time) {
        try {
            JSONObject jsonPostData = new JSONObject();
            // JSONObject.put with a null value removes the key, so a ride-now request carries no
            // pickUpDate at all.
            jsonPostData.put("pickUpDate", time);
            jsonPostData.put("pickUpFrom", AddressUtil.toJson(pickupAddress));
            jsonPostData.put("dropAt", AddressUtil.toJson(dropAddress));
            // The type is derived only from whether a time was given.
            jsonPostData.put("type", time == null ? "rideNow" : "rideLater");
            jsonPostData.put("preferredVehicle", preferredVehicle);
            Log.i("Request data", String.valueOf(jsonPostData));
            ApiRequest.makeJsonObjectRequest(parentContext, "/booking", "POST", jsonPostData, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    printToast(message);
                }

                @Override
                public void onResponse(JSONObject jsonData) {
                    try {
                        // The reply must hold data._id; if either is missing, the generic error
                        // toast shows and no screen opens.
                        JSONObject booking = jsonData.getJSONObject("data");
                        String bookingId = booking.getString("_id");
                        redirectToBookingDetails(bookingId);
                    } catch (Exception e) {
                        Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures while building the JSON or starting the request.
            e.printStackTrace();
            Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens BookingDetail with the new id, then finishes the host activity so Back does not return
     * to this booking form.
     */
    private void redirectToBookingDetails(String bookingId) {
        printToast("Your booking has been created successfully!");
        Intent intent = new Intent(parentContext, BookingDetail.class);
        intent.putExtra("bookingId", bookingId);
        startActivity(intent);
        getActivity().finish();
    }
}
