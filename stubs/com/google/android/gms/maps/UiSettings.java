/* Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services. */
package com.google.android.gms.maps;

/** The map's gesture and control switches; the stand-in draws no controls and has no gestures. */
public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
