/*
 * Checks Booking.setStatus with a table: each row gives a status code, two flags and the text
 * getStatus should return, and getStatusCode must return the code unchanged.
 */
package com.dalritro.taxi.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BookingTest {
    @Test
    public void statusTextsFollowTheStatusTheRideTypeAndTheRole() {
        // Only confirmed depends on the flags: the longer text needs the second column true and
        // the third false, and an unknown code such as lost gives Booking error.
        String[][] cases = {
                {"new", "true", "false", "Booking created"},
                {"confirmed", "true", "false", "Booking confirmed. Your ride is on the way"},
                {"confirmed", "false", "false", "Booking confirmed"},
                {"confirmed", "true", "true", "Booking confirmed"},
                {"rideStarted", "true", "false", "Ride started"},
                {"completed", "true", "false", "Ride completed"},
                {"cancelled", "true", "false", "Cancelled"},
                {"lost", "true", "false", "Booking error"}};
        for (String[] c : cases) {
            Booking booking = new Booking();
            booking.setStatus(c[0], Boolean.parseBoolean(c[1]), Boolean.parseBoolean(c[2]));
            assertEquals(c[3], booking.getStatus());
            assertEquals(c[0], booking.getStatusCode());
        }
    }
}
