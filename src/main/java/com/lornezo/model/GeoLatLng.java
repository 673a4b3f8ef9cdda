/*
 * An immutable latitude and longitude pair. The Location constructor keeps only these two
 * coordinates and drops the location's other fields.
 */
package com.lornezo.model;

import android.location.Location;

/**
 * A latitude/longitude pair in degrees, independent of the map library.
 */
public class GeoLatLng {

    private final double lat;
    private final double lng;

    public GeoLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public GeoLatLng(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
