/* Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services. */
package com.google.android.gms.maps.model;

/** A marker on the map; the stand-in draws it nowhere, so its anchor changes nothing. */
public final class Marker {
    private final String id;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAnchor(float anchorU, float anchorV) {
    }
}
