/*
 * Stand-in for Google Maps' GoogleMap, whose renderer can't run here: it keeps the camera
 * position; animateCamera moves it and then, the move done, calls the camera-idle listener.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
    private final View myLocationButton;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener onCameraIdleListener;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    GoogleMap(View myLocationButton) {
        this.myLocationButton = myLocationButton;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The update is the new camera position itself, as CameraUpdateFactory makes it. */
    public void animateCamera(CameraPosition update) {
        cameraPosition = update;
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
