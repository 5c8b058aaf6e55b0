/*
 * Stand-in for the Places SDK's Autocomplete, whose picker is Google's UI and server: the intent
 * that starts the picker, and the readers of its result. The picker (in tests, the test) answers
 * RESULT_OK with the extra "latLng" (double[]{latitude, longitude}), or
 * AutocompleteActivity.RESULT_ERROR with the extra "status" (its message).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {
    public static class IntentBuilder {
        private final Intent intent = new Intent();

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            intent.putExtra("mode", mode.name());
            intent.putExtra("fields", fields.toString());
        }

        public IntentBuilder setCountry(String country) {
            intent.putExtra("country", country);
            return this;
        }

        public Intent build(Context context) {
            return intent.setClass(context, AutocompleteActivity.class);
        }
    }

    public static Place getPlaceFromIntent(Intent data) {
        double[] latLng = data.getDoubleArrayExtra("latLng");
        return new Place(latLng == null ? null : new LatLng(latLng[0], latLng[1]));
    }

    public static Status getStatusFromIntent(Intent data) {
        return new Status(CommonStatusCodes.ERROR, data.getStringExtra("status"));
    }
}
