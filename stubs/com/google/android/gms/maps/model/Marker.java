/* Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services. */
package com.google.android.gms.maps.model;

/** A marker on the map; the stand-in draws it nowhere, so its anchor changes nothing. */
public final class Marker {
    private final String id;
    private final LatLng position;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }

    public void setAnchor(float anchorU, float anchorV) {
    }
}
