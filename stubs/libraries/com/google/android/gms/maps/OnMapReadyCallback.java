/*
 * Stand-in for Google Maps' OnMapReadyCallback: MapView.getMapAsync calls it with the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
