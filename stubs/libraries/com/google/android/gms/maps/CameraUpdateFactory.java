/*
 * Stand-in for Google Maps' CameraUpdateFactory: an update to a position is that position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
    public static CameraPosition newCameraPosition(CameraPosition cameraPosition) {
        return cameraPosition;
    }
}
