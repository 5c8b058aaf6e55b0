/*
 * Converts an Android geocoder Address to JSON and builds a shortened one-line address from its
 * first address line. toJson stores both the full line and the shortened form from formatAddress,
 * the latter under trimmedAddressLine.
 */
package com.dalritro.taxi.utils;

import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressUtil {
    public static JSONObject toJson(Address address) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("addressLine", address.getAddressLine(0));
        object.put("trimmedAddressLine", formatAddress(address));
        object.put("feature", address.getFeatureName());
        object.put("state", address.getAdminArea());
        object.put("city", address.getLocality());
        object.put("subAdminArea", address.getSubAdminArea());
        object.put("thoroughfare", address.getThoroughfare());
        object.put("postalCode", address.getPostalCode());
        object.put("latitude", address.getLatitude());
        object.put("longitude", address.getLongitude());
        return object;
    }

    /**
     * Splits the first address line on ", " and rejoins only the parts that are not the country,
     * the state, the postal code, or state and postal code together. For a line "A, B, S Z, C"
     * with state S, postal code Z and country C, the result is "A, B". A null first line throws
     * NullPointerException.
     */
    public static String formatAddress(Address addr) {

        String addressLine = addr.getAddressLine(0);
        String country = addr.getCountryName();
        String state = addr.getAdminArea();
        String zip = addr.getPostalCode();

        String result = "";

        String[] parts = addressLine.split(", ");
        if (parts.length > 0) {
            StringBuilder builder = new StringBuilder();
            // Drop the country, state and postal code parts of the address line
            for (String part : parts) {
                if (part.equals(country) || part.equals(state + " " + zip) || part.equals(state) || part.equals(zip))
                    continue;
                builder.append(part).append(", ");
            }
            int len = builder.length();
            // Removes the trailing separator left after the last kept part.
            if (len >= 2) {
                builder.setLength(len - 2);
            }
            result = builder.toString();

            // If every part was dropped, the full line is returned rather than an empty string.
            if (result.equals(""))
                result = addressLine;

        }

        return result;
    }
}
