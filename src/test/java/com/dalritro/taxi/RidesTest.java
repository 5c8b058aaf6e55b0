/*
 * Covers the ride list with its paging, the booking detail for customer and admin, cancelling, the
 * admin's status dialog, directions and phone calls. Bookings and status changes are made through
 * the API as setup, and then the app's screens are opened with Robolectric and read once the
 * server's answer has filled them. admin() switches the stored session, so a test can look at the
 * same booking first as its customer and then as an admin.
 */
package com.dalritro.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My rides, booking detail, cancel, admin update, directions, call. */
public class RidesTest extends Harness {
    /**
     * A Google Maps directions link from the pickup to the drop coordinates that book() uses.
     */
    private static final String DIRECTIONS = "https://www.google.com/maps/dir/12.9716,77.5946/13.1986,77.7066";

    private static JSONObject place(String line, double latitude, double longitude) throws Exception {
        return new JSONObject().put("trimmedAddressLine", line).put("latitude", latitude).put("longitude", longitude);
    }

    /**
     * Books a mini ride through the API and returns its id. On each fresh server, ids count up
     * from "1".
     */
    private static String book(String token) throws Exception {
        return call("POST", "/booking", token, new JSONObject().put("type", "rideNow").put("preferredVehicle", "mini")
                .put("pickUpFrom", place("12 MG Road, Bengaluru", 12.9716, 77.5946))
                .put("dropAt", place("Kempegowda Airport, Bengaluru", 13.1986, 77.7066))).getJSONObject("data").getString("_id");
    }

    /** Sets a booking's status as an admin would, without changing the app's session. */
    private static void setStatus(String id, String status) throws Exception {
        // Logs in as admin for a new token each time, so the app's stored session is left as it
        // was. Every call sends the same fare of 250 and the same driver details.
        call("PATCH", "/admin/booking/" + id, session(ADMIN_MOBILE, ADMIN_PASSWORD).getString("token"), new JSONObject().put("status", status).put("totalPrice", "250")
                .put("travels", "City Travels").put("driverName", "Kumar").put("driverMobile", "9123456780").put("vehicleNumber", "KA01AB1234"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the adapter to hold the given number of items. Then it measures and lays out the
     * list at 480 by 4000, because a RecyclerView creates no child views without a layout pass.
     */
    private static RecyclerView list(Activity home, int count) throws Exception {
        RecyclerView list = home.findViewById(R.id.booking_list);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static HomeActivity myRides() {
        // The "history" target makes the home screen open straight on the ride list.
        return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("target", "history")).setup().get();
    }

    @Test
    public void myRidesPagesThroughTheBookingsAndOpensOne() throws Exception {
        String token = customer("9876500020");
        // Twelve bookings are made, so the list fills one page of ten plus a second page of two.
        for (int i = 0; i < 12; i++) {
            book(token);
        }
        // Booking "12", the newest, is confirmed and is expected as the first card, so the list
        // runs newest first.
        setStatus("12", "confirmed");
        HomeActivity home = myRides();
        View card = list(home, 10).getChildAt(0);
        assertEquals("Booking confirmed. Your ride is on the way", text(card, R.id.txtStatus));
        assertEquals("12 MG Road, Bengaluru", text(card, R.id.pickup));
        assertEquals("Kempegowda Airport, Bengaluru", text(card, R.id.drop));
        // Only a booking with a price shows the amount; the second card hides it.
        assertEquals("₹250", text(card, R.id.amount));
        assertEquals(View.GONE, list(home, 10).getChildAt(1).findViewById(R.id.amount).getVisibility());
        // On the first page, Previous is refused with a toast.
        home.findViewById(R.id.btnPrevious).performClick();
        assertEquals("No previous records.", toast());
        home.findViewById(R.id.btnNext).performClick();
        // The second page holds 12 − 10 = 2 bookings, and Next from there is refused.
        list(home, 2);
        home.findViewById(R.id.btnNext).performClick();
        assertEquals("No more records.", toast());
        home.findViewById(R.id.btnPrevious).performClick();
        // Back on page one, tapping the first card opens booking 12 and finishes the home
        // activity.
        list(home, 10).getChildAt(0).performClick();
        assertEquals("12", next(BookingDetail.class).getIntent().getStringExtra("bookingId"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void myRidesWithoutBookingsSaysSo() throws Exception {
        customer("9876500021");
        HomeActivity home = myRides();
        waitFor(() -> home.findViewById(R.id.no_records).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.buttonView).getVisibility());
    }

    /**
     * Opens the detail for the id and waits for the status text, which is filled only after the
     * server replies.
     */
    private static BookingDetail detail(String id, String expectedStatus) throws Exception {
        BookingDetail detail = Robolectric.buildActivity(BookingDetail.class, new Intent().putExtra("bookingId", id)).setup().get();
        View root = detail.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.status).equals(expectedStatus));
        return detail;
    }

    @Test
    public void aCustomerSeesTheNewBookingAndBackOpensMyRides() throws Exception {
        String id = book(customer("9876500022"));
        // A customer sees a new booking as "Booking created", with the vehicle shown in upper
        // case.
        BookingDetail detail = detail(id, "Booking created");
        View root = detail.getWindow().getDecorView();
        assertEquals("12 MG Road, Bengaluru", text(root, R.id.txtPickup));
        assertEquals("Kempegowda Airport, Bengaluru", text(root, R.id.txtDrop));
        assertEquals("MINI", text(root, R.id.txtPreferredVehicle));
        // For a customer on an unconfirmed booking, the vehicle, price, customer-contact and admin
        // sections stay hidden.
        for (int hidden : new int[]{R.id.vehicleDetails, R.id.priceDetails, R.id.contactCustomer, R.id.adminButtons}) {
            assertEquals(View.GONE, root.findViewById(hidden).getVisibility());
        }
        // Back opens HomeActivity with the "history" target rather than just closing.
        detail.onBackPressed();
        assertEquals("history", next(HomeActivity.class).getIntent().getStringExtra("target"));
    }

    @Test
    public void anAdminSeesCustomerDriverAndFare() throws Exception {
        String id = book(customer("9876500023"));
        setStatus(id, "confirmed");
        admin();
        // An admin sees the shorter "Booking confirmed", where the customer sees the longer
        // sentence.
        View root = detail(id, "Booking confirmed").getWindow().getDecorView();
        assertEquals("Asha Rao", text(root, R.id.customerName));
        assertEquals("9876500023", text(root, R.id.customerMobile));
        assertEquals("Kumar", text(root, R.id.driverName));
        assertEquals("KA01AB1234", text(root, R.id.vehicleNumber));
        assertEquals("₹250", text(root, R.id.txtTotal));
        assertEquals(View.VISIBLE, root.findViewById(R.id.vehicleDetails).getVisibility());
    }

    /** Taps the button and returns the dialog it opens. */
    private static AlertDialog dialog(BookingDetail detail, int button) {
        // Idles the looper so the dialog is shown before it is read.
        detail.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirmCancel(BookingDetail detail, int button) {
        dialog(detail, button).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cancelFollowsEachRolesRules() throws Exception {
        String token = customer("9876500024");
        String fresh = book(token);
        String confirmed = book(token);
        String completed = book(token);
        setStatus(confirmed, "confirmed");
        setStatus(completed, "completed");
        // A customer cannot cancel once the booking is confirmed.
        assertFalse(detail(confirmed, "Booking confirmed. Your ride is on the way").findViewById(R.id.btnCancelRide).isEnabled());
        BookingDetail detail = detail(fresh, "Booking created");
        assertTrue(detail.findViewById(R.id.btnCancelRide).isEnabled());
        confirmCancel(detail, R.id.btnCancelRide);
        // After cancelling, the status reads "Cancelled" and the button is disabled.
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.status).equals("Cancelled"));
        assertFalse(detail.findViewById(R.id.btnCancelRide).isEnabled());
        admin();
        // An admin cannot cancel a completed ride but can cancel a confirmed one.
        assertFalse(detail(completed, "Ride completed").findViewById(R.id.btnCancelAdmin).isEnabled());
        BookingDetail adminDetail = detail(confirmed, "Booking confirmed");
        assertTrue(adminDetail.findViewById(R.id.btnCancelAdmin).isEnabled());
        confirmCancel(adminDetail, R.id.btnCancelAdmin);
        waitFor(() -> text(adminDetail.getWindow().getDecorView(), R.id.status).equals("Cancelled"));
        assertFalse(adminDetail.findViewById(R.id.btnCancelAdmin).isEnabled());
    }

    @Test
    public void anAdminUpdateNeedsFareDriverMobileAndVehicle() throws Exception {
        String id = book(customer("9876500025"));
        admin();
        BookingDetail detail = detail(id, "Booking created");
        AlertDialog dialog = dialog(detail, R.id.btnStatus);
        // The status spinner starts on "Booking Confirmed".
        assertEquals("Booking Confirmed", ((TextView) ((android.widget.Spinner) dialog.findViewById(R.id.statusInput)).getSelectedView()).getText().toString());
        // Each step holds a field id as a string, the value to type and the toast expected after
        // OK. Fare, driver name, driver mobile and vehicle are checked in that order, and a fare
        // of 0 is refused.
        String[][] steps = {{R.id.amount + "", "0", "Please enter a valid amount."}, {R.id.amount + "", "300", "Please enter driver name."},
                {R.id.txtDriverName + "", "Ravi", "Please enter driver mobile number."},
                {R.id.txtDriverMobile + "", "9000011111", "Please enter vehicle number."}};
        for (String[] step : steps) {
            ((EditText) dialog.findViewById(Integer.parseInt(step[0]))).setText(step[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(step[2], toast());
            // On every refusal the dialog stays open.
            assertTrue(dialog.isShowing());
        }
        ((EditText) dialog.findViewById(R.id.txtVehicleNumber)).setText("ka05mn4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View root = detail.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.status).equals("Booking confirmed"));
        assertEquals("₹300", text(root, R.id.txtTotal));
        assertEquals("Ravi", text(root, R.id.driverName));
        assertEquals("KA05MN4321", text(root, R.id.vehicleNumber));
        // A successful update closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAdminUpdateKeepsAStartedRideAndWaitsForTheBooking() throws Exception {
        String id = book(customer("9876500028"));
        setStatus(id, "rideStarted");
        admin();
        // Booking 99 does not exist. After the server's refusal, the status button opens no
        // dialog.
        BookingDetail missing = Robolectric.buildActivity(BookingDetail.class, new Intent().putExtra("bookingId", "99")).setup().get();
        waitFor(() -> toast().equals("No such booking."));
        missing.findViewById(R.id.btnStatus).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        BookingDetail detail = detail(id, "Ride started");
        AlertDialog dialog = dialog(detail, R.id.btnStatus);
        // setStatus already stored a fare and driver details, so OK goes through at once. The
        // status stays rideStarted instead of taking the spinner's default.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().equals("Booking details updated."));
        // Reads the booking through the admin endpoint. admin() also stores the admin session
        // again.
        assertEquals("rideStarted", call("GET", "/admin/booking/" + id, admin(), null).getJSONObject("data").getString("status"));
    }

    @Test
    public void directionsAreOpenedAndShared() throws Exception {
        BookingDetail detail = detail(book(customer("9876500026")), "Booking created");
        // The handlers take a View and are called directly, so null is passed.
        detail.viewDirections(null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DIRECTIONS, view.getDataString());
        detail.shareDirections(null);
        // Sharing starts a chooser, so the SEND intent is taken from its EXTRA_INTENT.
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(DIRECTIONS, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callsDialWithThePermissionOrAskForIt() throws Exception {
        String id = book(customer("9876500027"));
        // With the permission already granted, Contact Us dials the support number at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail(id, "Booking created").findViewById(R.id.btnContactUs).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(R.string.support_mobile), call.getDataString());
        // Denied again before the admin view, so tapping the customer's mobile must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        admin();
        BookingDetail detail = detail(id, "Booking created");
        // First round: the request is granted and the customer's number is dialled. Second round:
        // it is refused and the app's settings page opens for this package.
        for (boolean granted : new boolean[]{true, false}) {
            detail.findViewById(R.id.customerMobile).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
            assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
            if (granted) {
                shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
            }
            detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(granted ? Intent.ACTION_CALL : Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
            assertEquals(granted ? "tel:9876500027" : "package:com.dalritro.taxi", started.getDataString());
            // Denied again so that the next round has to ask once more.
            shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        }
    }
}
