/*
 * Immutable latitude/longitude box whose constructor sorts each coordinate pair, so bottom ≤ top
 * and left ≤ right for any two opposite corners. Example: (10, 20, 5, 30) gives bottom 5, top 10,
 * left 20 and right 30, so getLatDif is 5 and getLngDif is 10.
 */
package com.lornezo.model;

public class GeoRect {

    private final double bottomLat;
    private final double leftLng;
    private final double topLat;
    private final double rightLng;

    public GeoRect(double lat1, double lng1, double lat2, double lng2) {
        if (lat2 < lat1) { // Swap latitude values
            double tmp = lat1;
            lat1 = lat2;
            lat2 = tmp;
        }
        if (lng2 < lng1) { // Swap longitude values
            double tmp = lng1;
            lng1 = lng2;
            lng2 = tmp;
        }
        this.bottomLat = lat1;
        this.leftLng = lng1;
        this.topLat = lat2;
        this.rightLng = lng2;
    }

    /**
     * Either corner order works, because the main constructor sorts the values.
     */
    public GeoRect(GeoLatLng p1, GeoLatLng p2) {
        this(p1.getLat(), p1.getLng(), p2.getLat(), p2.getLng());
    }

    public double getBottomLat() {
        return bottomLat;
    }

    public double getLeftLng() {
        return leftLng;
    }

    public double getTopLat() {
        return topLat;
    }

    public double getRightLng() {
        return rightLng;
    }

    public double getLngDif() {
        return rightLng - leftLng;
    }

    public double getLatDif() {
        return topLat - bottomLat;
    }
}
