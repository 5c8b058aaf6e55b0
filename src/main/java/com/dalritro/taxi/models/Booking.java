/*
 * Holds one booking for display, turning raw server values into screen-ready text as they are set.
 * Several setters do more than store: the date is reformatted, the status string becomes a
 * message, the cost gains a rupee sign, the vehicle type picks an icon, and the pickup and drop
 * addresses are read from JSON objects with a trimmedAddressLine key, such as those
 * AddressUtil.toJson builds. The raw status and cost are kept alongside in statusCode and amount.
 */
package com.dalritro.taxi.models;

import com.dalritro.taxi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking {
    private String bookingId;
    /**
     * Only setBookingDate writes this, so it always holds the reformatted display text, never the
     * server's raw date.
     */
    private String bookingDate;
    /**
     * Display message built by setStatus; statusCode below keeps the raw status string it came
     * from, such as "confirmed", not a number.
     */
    private String status;
    private String statusCode;
    private String cost;
    /**
     * Raw cost exactly as received, without the currency prefix that cost gets.
     */
    private String amount;
    private String pickupFrom;
    private String dropAt;
    private String preferredVehicle;
    /**
     * Drawable resource id chosen by setPreferredVehicle from the vehicle type.
     */
    private int preferredVehicleIcon;
    private String userName;
    private String mobileNumber;
    private String travels;
    private String driverName;
    private String driverMobile;
    private String vehicleNumber;

    /**
     * Coordinates are kept as strings exactly as passed to setLocations.
     */
    private String pickUpLat;
    private String pickUpLng;
    private String dropLat;
    private String dropLng;


    public Booking() {
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    /**
     * Parses input in the pattern yyyy-MM-dd HH:mm and stores it as weekday, month, day and
     * 12-hour time, so a time of 14:30 is shown as 02:30 PM. Both formats use the default locale
     * and time zone. Input in any other shape throws ParseException and leaves the field
     * unchanged.
     */
    public void setBookingDate(String bookingDate) throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(bookingDate);
        this.bookingDate = new SimpleDateFormat("EEE, MMM dd, hh:mm a").format(date);
    }

    public String getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Maps the status string to a code, then the code to a message. Any unknown string gives code
     * -1 and "Booking error", and a null status throws NullPointerException in the switch. The
     * extra sentence appears only for a confirmed ride-now booking seen by a non-admin, giving
     * "Booking confirmed. Your ride is on the way".
     */
    public void setStatus(String status, boolean isRideNow, boolean isAdmin) {
        int statusCode;
        switch (status) {
            case "new":
                statusCode = 0;
                break;
            case "confirmed":
                statusCode = 1;
                break;
            case "completed":
                statusCode = 2;
                break;
            case "cancelled":
                statusCode = 3;
                break;
            case "rideStarted":
                statusCode = 4;
                break;
            default:
                statusCode = -1;
                break;
        }

        String statusMessage;
        switch (statusCode) {
            case 0:
                statusMessage = "Booking created";
                break;
            case 1:
                statusMessage = "Booking confirmed";
                if (isRideNow && !isAdmin) {
                    statusMessage += ". Your ride is on the way";
                }
                break;
            case 2:
                statusMessage = "Ride completed";
                break;
            case 3:
                statusMessage = "Cancelled";
                break;
            case 4:
                statusMessage = "Ride started";
                break;
            default:
                statusMessage = "Booking error";
        }

        // The local int code only picks the message; the field keeps the original string.
        this.statusCode = status;
        this.status = statusMessage;
    }

    public String getCost() {
        return cost;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * A cost of "250" gives amount "250" and cost "₹250", while "" or "0" leaves cost empty so no
     * price is shown. A null argument throws NullPointerException.
     */
    public void setCost(String cost) {
        this.amount = cost;
        this.cost = (cost.equals("") || cost.equals("0")) ? "" : "₹" + cost;
    }

    public String getPickupFrom() {
        return pickupFrom;
    }

    /**
     * Throws JSONException when the object has no trimmedAddressLine value.
     */
    public void setPickupFrom(JSONObject json) throws JSONException {
        this.pickupFrom = json.getString("trimmedAddressLine");
    }

    public String getDropAt() {
        return dropAt;
    }

    public void setDropAt(JSONObject json) throws JSONException {
        this.dropAt = json.getString("trimmedAddressLine");
    }

    public String getPreferredVehicle() {
        // Throws NullPointerException if setPreferredVehicle has not been called yet.
        return preferredVehicle.toUpperCase();
    }

    public int getPreferredVehicleIcon() {
        return preferredVehicleIcon;
    }

    public void setPreferredVehicle(String vehicle) {
        this.preferredVehicle = vehicle;
        // Matching is case-sensitive, so any value other than micro, mini or suv, including "SUV",
        // falls back to the van icon.
        switch (vehicle) {
            case "micro":
                this.preferredVehicleIcon = R.drawable.ic_micro;
                break;
            case "mini":
                this.preferredVehicleIcon = R.drawable.ic_mini;
                break;
            case "suv":
                this.preferredVehicleIcon = R.drawable.ic_suv;
                break;
            default:
                this.preferredVehicleIcon = R.drawable.ic_van;
                break;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getTravels() {
        return travels;
    }

    public void setTravels(String travels) {
        this.travels = travels;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverMobile() {
        return driverMobile;
    }

    public void setDriverMobile(String driverMobile) {
        this.driverMobile = driverMobile;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setLocations(String pickUpLat, String pickUpLng, String dropLat, String dropLng) {
        this.pickUpLat = pickUpLat;
        this.pickUpLng = pickUpLng;
        this.dropLat = dropLat;
        this.dropLng = dropLng;
    }

    public String getPickUpLat() {
        return pickUpLat;
    }

    public String getPickUpLng() {
        return pickUpLng;
    }

    public String getDropLat() {
        return dropLat;
    }

    public String getDropLng() {
        return dropLng;
    }
}
