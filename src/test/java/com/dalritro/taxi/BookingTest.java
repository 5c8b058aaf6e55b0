/*
 * Checks the role-based start screen, drawer switching, and booking a ride now or later under
 * Robolectric. A shadow Geocoder answers only for points a test registers. Before each test a GPS
 * fix and the fine-location permission are set up, so the booking screen fills the pickup from
 * that fix, while the drop comes from a faked autocomplete result. Bookings are then read back
 * from the API server to check what the app sent.
 */
package com.dalritro.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Home and its drawer, book a ride. */
@Config(shadows = BookingTest.KnownPlaces.class)
public class BookingTest extends Harness {
    /** The host's geocoder: the addresses a test gives for exact points. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        static final Map<String, Address> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The key is built exactly as place() builds it, for example "12.9716,77.5946". Any
            // other point gets an empty list.
            Address address = places.get(latitude + "," + longitude);
            return address == null ? List.of() : List.of(address);
        }
    }

    static void place(double latitude, double longitude, String line) {
        Address address = new Address(Locale.ENGLISH);
        // The full line names the city, state, PIN and country. The booking screen is expected to
        // show only the first two parts, as in "12 MG Road, Bengaluru".
        address.setAddressLine(0, line + ", Bengaluru, Karnataka 560001, India");
        address.setCountryName("India");
        address.setAdminArea("Karnataka");
        address.setPostalCode("560001");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        KnownPlaces.places.put(latitude + "," + longitude, address);
    }

    @Before
    public void hereAndThere() {
        place(12.9716, 77.5946, "12 MG Road");
        place(13.1986, 77.7066, "Kempegowda Airport");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Timestamped now, so the last known fix counts as recent.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Granted before any HomeActivity is created, so the map does not ask for it. The
        // permission test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * setup() runs create, start and resume; the wait lasts until some fragment sits in
     * R.id.screen.
     */
    private HomeActivity home(Intent intent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> screen(home) != null);
        return home;
    }

    static Object screen(HomeActivity home) {
        // Idles first so that fragment transactions queued by drawer actions are applied before
        // the read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    @Test
    public void homeOpensTheRoleScreenAndEachDrawerItem() throws Exception {
        customer("9876500010");
        HomeActivity home = home(null);
        assertTrue(screen(home) instanceof BookingFragment);
        assertTrue(HomeActivity.navigationView.getMenu().findItem(R.id.nav_home).isChecked());
        HomeActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_rides, 0);
        assertTrue(screen(home) instanceof HistoryFragment);
        HomeActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertTrue(screen(home) instanceof BookingFragment);
        // A customer session with target "history" opens the ride list instead of booking.
        assertTrue(screen(home(new Intent(app, HomeActivity.class).putExtra("target", "history"))) instanceof HistoryFragment);
        // admin() replaces the stored session, so the next HomeActivity starts as an admin.
        admin();
        HomeActivity adminHome = home(null);
        assertTrue(screen(adminHome) instanceof HistoryFragment);
        assertTrue(HomeActivity.navigationView.getMenu().findItem(R.id.nav_my_rides).isChecked());
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The booking screen with the pickup at the last fix and the drop from autocomplete. */
    private HomeActivity bookingScreen() throws Exception {
        HomeActivity home = home(null);
        waitFor(() -> text(home, R.id.pickup).equals("12 MG Road, Bengaluru"));
        home.findViewById(R.id.drop).performClick();
        // Tapping drop is expected to start the Places autocomplete for a result. The test answers
        // with the airport's coordinates, which the shadow geocoder resolves.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.google.android.libraries.places.widget.AutocompleteActivity", picker.intent.getComponent().getClassName());
        // Delivers the result to the activity as if the picker had returned.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("latLng", new double[]{13.1986, 77.7066}));
        assertEquals("Kempegowda Airport, Bengaluru", text(home, R.id.drop));
        return home;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the confirm prompt that Ride Now opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rideNowBooksFromTheMapAndAutocompleteAndOpensTheDetail() throws Exception {
        String token = customer("9876500011");
        HomeActivity home = bookingScreen();
        Button suv = home.findViewById(R.id.btnSUV);
        // The chosen vehicle button turns its text white while the others keep colorPrimary.
        suv.performClick();
        assertEquals(app.getColor(R.color.white), suv.getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorPrimary), ((Button) home.findViewById(R.id.btnMicro)).getCurrentTextColor());
        home.findViewById(R.id.btnRideNow).performClick();
        // Confirming books the ride. On a fresh server the first booking's id is "1".
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BookingDetail detail = next(BookingDetail.class);
        assertEquals("1", detail.getIntent().getStringExtra("bookingId"));
        JSONObject booking = call("GET", "/booking/1", token, null).getJSONObject("data");
        assertEquals("rideNow", booking.getString("type"));
        assertEquals("suv", booking.getString("preferredVehicle"));
        assertEquals("Kempegowda Airport, Bengaluru", booking.getJSONObject("dropAt").getString("trimmedAddressLine"));
        // A delta of 0 asks for the exact coordinate.
        assertEquals(13.1986, booking.getJSONObject("dropAt").getDouble("latitude"), 0);
    }

    /**
     * Sets the dialog's date and time pickers from the calendar, then presses OK.
     */
    private static void pick(AlertDialog dialog, Calendar when) {
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rideLaterRefusesAPastTimeAndBooksAFutureOne() throws Exception {
        String token = customer("9876500012");
        HomeActivity home = bookingScreen();
        home.findViewById(R.id.btnRideLater).performClick();
        AlertDialog dialog = dialog();
        Calendar when = Calendar.getInstance();
        // Yesterday at the current time, which is refused with a toast while the dialog stays
        // open.
        when.add(Calendar.DAY_OF_MONTH, -1);
        pick(dialog, when);
        assertEquals("Booking date cannot be in past. Please select a valid date.", toast());
        assertTrue(dialog.isShowing());
        // Two days after yesterday is tomorrow, at the same time.
        when.add(Calendar.DAY_OF_MONTH, 2);
        pick(dialog, when);
        next(BookingDetail.class);
        // The server is expected to hold the pickup as "yyyy-MM-dd HH:mm", to the minute.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(when.getTime()),
                call("GET", "/booking/1", token, null).getJSONObject("data").getString("pickUpDate"));
    }

    @Test
    public void theMapWaitsForThePermissionAndBookingWithoutADropIsRefused() throws Exception {
        customer("9876500013");
        // Denied, so the new home screen must ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = home(null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric answers no permission request by itself, so the grant is delivered to the
        // activity by hand.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(home, R.id.pickup).equals("12 MG Road, Bengaluru"));
        // No drop has been chosen, so Ride Now is refused with a toast.
        home.findViewById(R.id.btnRideNow).performClick();
        assertEquals("Please select drop location", toast());
    }
}
