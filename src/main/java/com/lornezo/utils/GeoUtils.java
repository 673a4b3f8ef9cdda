package com.lornezo.utils;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.lornezo.model.GeoLatLng;
import com.lornezo.model.GeoRect;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A class that holds the most important business-logic related calculations i.e. distance between two points,
 * calculate bearing, calculate rectangles given a location and a distance etc.
 */
public class GeoUtils {
    public static final double EPS = 0.00001;

    private static final double METERS_PER_FOOT = 0.3048;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double EARTH_RADIUS = 6367454;
    private static final double EQUATOR_LENGTH = 40007893.4169;

    /**
     * Up to six fractional digits; the negative pattern is ignored by DecimalFormat for digits, so
     * negatives reuse the positive pattern with a minus sign.
     */
    private static final DecimalFormat coordFormat = new DecimalFormat("0.######;-#", DecimalFormatSymbols.getInstance(Locale.US));

    static {
        coordFormat.setDecimalSeparatorAlwaysShown(false);
    }

    private GeoUtils() {
        //cannot get instance of this class, as all its methods are static
    }

    /**
     * Converts an Android location to Google maps API LatLng.
     *
     * @param loc The location to be converted.
     * @return The converted location.
     */
    public static LatLng locationToLatLng(Location loc) {
        if (loc == null) {
            return null;
        }
        return latLngToLatLng(loc.getLatitude(), loc.getLongitude());
    }

    public static LatLng latLngToLatLng(double lat, double lng) {
        return new LatLng(lat, lng);
    }

    public static LatLng latLngToLatLng(GeoLatLng latlng) {
        double lat = latlng.getLat();
        double lng = latlng.getLng();

        return new LatLng(lat, lng);
    }

    /**
     * Gets a rectangle (formed by the geo coordinates: north, east, south, west) for a location and
     * a distance.
     *
     * @param loc      The main location of rectangle
     * @param distance The distance between the main location and the rectangle
     * @return The rectangle corresponding to the parameters
     */
    public static GeoRect buildRect(Location loc, double distance) {
        // North, east, south and west points lie at the given distance along bearings 0, 90, 180
        // and 270; the rect spans south-to-north and west-to-east.
        GeoLatLng geoLatLng = new GeoLatLng(loc);
        GeoLatLng northLoc = destination(geoLatLng, 0, distance);
        GeoLatLng eastLoc = destination(geoLatLng, 90, distance);
        GeoLatLng southLoc = destination(geoLatLng, 180, distance);
        GeoLatLng westLoc = destination(geoLatLng, 270, distance);

        // Near the antimeridian the east longitude can exceed 180, since destination() does not
        // wrap longitude.
        return new GeoRect(southLoc.getLat(), westLoc.getLng(), northLoc.getLat(), eastLoc.getLng());
    }

    /**
     * Formats a number to a string representation. e.g. 2.20000001 will be formatted to "2.2" and
     * 0.142523 will be "0.142523"
     *
     * @param d The number to format.
     * @return The formatted number as string.
     */
    public static String format(double d) {
        return coordFormat.format(d);
    }

    public static String formatForPhantom(GeoRect geoRect) {
        return "&lat_sw=" + format(geoRect.getBottomLat()) +
                "&lng_sw=" + format(geoRect.getLeftLng()) +
                "&lat_ne=" + format(geoRect.getTopLat()) +
                "&lng_ne=" + format(geoRect.getRightLng());
    }

    /**
     * Formats location and rect for the Phantom camera calls.
     *
     * @param loc  Location to build the URL.
     * @param rect Rectangle to build the URL (size of the rect is of interest only)
     * @return The formatted string to be added to Phantom camera URL.
     */
    public static String formatForPhantomCamera(Location loc, GeoRect rect) {
        // Half the rect span is sent, i.e. the distance in degrees from the center to each edge.
        return "&lat=" + format(loc.getLatitude()) +
                "&lng=" + format(loc.getLongitude()) +
                "&ewdeg=" + format(rect.getLngDif() / 2) +
                "&nsdeg=" + format(rect.getLatDif() / 2);
    }

    /**
     * Formats a URL for phantom server
     */
    public static String formatForPhantomApiV4(Location loc, GeoRect rect) {
        return "&lat=" + format(loc.getLatitude()) +
                "&lng=" + format(loc.getLongitude()) +
                formatForPhantom(rect);
    }

    /**
     * Calculates the destination GeoLatLng from a given starting point [origin], when traveling in the specified direction or
     * bearing [brng] (from north) by the specified distance [d]. The calculation is based on a spherical model of the Earth.
     * Also, it is assumed that, altitude of start point and destination point is the same.
     *
     * @param origin GeoLatLng of origin
     * @param brng   Bearing, this is the angle between north and the traveled direction from origin, Ex: angle of 0 means going north;
     *               90 means going east; 180 means going south; 270 means going west. The bearing may not be the same as the heading
     *               at origin.
     * @param d      Distance traveled in meters
     * @return The coordinates of destination.
     */
    public static GeoLatLng destination(GeoLatLng origin, double brng, double d) {
        double lat1, lng1, lat2;
        double dRad, brngRad;
        double sinLat1, cosLat1, sinDRad, cosDRad, sinBrngRad, cosBrngRad;

        // Grad to Rad
        lat1 = Math.toRadians(origin.getLat());
        lng1 = Math.toRadians(origin.getLng());
        brngRad = Math.toRadians(brng);
        // Angular distance in radians: 6367454 m gives about 1 degree per 111 km.
        dRad = d / EARTH_RADIUS;

        // sin and cos values
        sinLat1 = Math.sin(lat1);
        cosLat1 = Math.cos(lat1);
        sinBrngRad = Math.sin(brngRad);
        cosBrngRad = Math.cos(brngRad);
        sinDRad = Math.sin(dRad);
        cosDRad = Math.cos(dRad);

        // Compute destination lat and lng
        lat2 = Math.asin(sinLat1 * cosDRad + cosLat1 * sinDRad * cosBrngRad);
        // Longitude is not normalised; results can fall outside -180..180 when crossing the
        // antimeridian.
        lng1 += Math.atan2(sinBrngRad * sinDRad * cosLat1, cosDRad - sinLat1 * Math.sin(lat2));

        // rad to gradient
        lat2 = Math.toDegrees(lat2);
        lng1 = Math.toDegrees(lng1);

        return new GeoLatLng(lat2, lng1);
    }

    /**
     * Measures the distance between two {@link GeoLatLng}s.
     */
    public static double distance(GeoLatLng locA, GeoLatLng locB) {
        return distance(locA.getLat(), locA.getLng(), locB.getLat(), locB.getLng());
    }

    /**
     * Measures the distance between two {@link Location}s.
     */
    public static double distance(Location locA, Location locB) {
        return distance(locA.getLatitude(), locA.getLongitude(), locB.getLatitude(), locB.getLongitude());
    }

    /**
     * Measures the distance between a {@code locA} and a {@code locB}
     */
    public static double distance(double locAlat, double locAlng, double locBlat, double locBlng) {
        // Haversine formula on a sphere of EARTH_RADIUS; returns meters. Example: 1 degree of
        // latitude is about 111131 m.
        double radlat1 = Math.toRadians(locAlat);
        double radlat2 = Math.toRadians(locBlat);
        double radlon1 = Math.toRadians(locAlng);
        double radlon2 = Math.toRadians(locBlng);
        double dlon = radlon2 - radlon1;
        double dlat = radlat2 - radlat1;
        double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.pow(Math.sin(dlon / 2), 2);
        // asin form of haversine; sqrt(a) stays within 0..1 for valid input.
        double c = 2 * Math.asin(Math.sqrt(a));
        return c * EARTH_RADIUS;
    }

    /**
     * Measures the initial bearing of the great-circle path between two {@link Location}s.
     *
     * @param locA
     * @param locB
     * @return angle in degrees (0-360).
     */
    public static double initialTrueCourse(Location locA, Location locB) {
        return initialTrueCourse(locA.getLatitude(), locA.getLongitude(), locB.getLatitude(), locB.getLongitude());
    }

    /**
     * Measures the initial bearing of the great-circle path between two {@link GeoLatLng}s.
     *
     * @param locA
     * @param locB
     * @return angle in degrees (0-360).
     */
    public static double initialTrueCourse(GeoLatLng locA, GeoLatLng locB) {
        return initialTrueCourse(locA.getLat(), locA.getLng(), locB.getLat(), locB.getLng());
    }

    /**
     * Measures the initial bearing of the great-circle path between a {@code locA} and a {@code locB}.
     *
     * @return angle in degrees (0-360).
     */
    public static double initialTrueCourse(double locAlat, double locAlng, double locBlat,
                                           double locBlng) {
        double dLambda;
        double phi1, phi2;

        dLambda = Math.toRadians(locBlng - locAlng);
        phi1 = Math.toRadians(locAlat);
        phi2 = Math.toRadians(locBlat);

        // At a pole cos(lat) is near 0 and the bearing is undefined; north pole gives 180 (every
        // direction is south), south pole gives 0.
        if (Math.cos(phi1) < EPS) {
            return (phi1 > 0) ? 180 : 0;
        }

        double sin = Math.sin(dLambda) * Math.cos(phi2);
        double cos = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);

        double theta = Math.toDegrees(Math.atan2(sin, cos));

        // atan2 returns -180..180; this maps it to 0..360, e.g. -90 becomes 270.
        if (theta < 0) {
            theta += 360;
        } else if (theta >= 360) {
            theta -= 360;
        }

        return theta;
    }

    /**
     * Measures the final bearing of the great-circle path between two {@link GeoLatLng}s.
     *
     * @param locA
     * @param locB
     * @return angle in degrees (0-360).
     */
    public static double finalTrueCourse(GeoLatLng locA, GeoLatLng locB) {
        // Final bearing from A to B is the reverse of the initial bearing from B to A, e.g. 10
        // gives 190.
        double courseBA = initialTrueCourse(locB, locA);
        double course = courseBA + 180;

        if (course >= 360) {
            course -= 360;
        }

        return course;
    }

    /**
     * Measures the final bearing of the great-circle path between two {@link Location}s.
     *
     * @param locA
     * @param locB
     * @return angle in degrees (0-360).
     */
    public static double finalTrueCourse(Location locA, Location locB) {
        // Uses Android's bearingTo, which returns -180..180; adding 180 puts the result in 0..360.
        float courseBA = locB.bearingTo(locA);
        double course = courseBA + 180;

        if (course >= 360) {
            course -= 360;
        }

        return course;
    }

    public static float metersToPixels(Projection projection, Location location, float meters) {
        Location point = new Location("");
        point.setLatitude(location.getLatitude());
        // Measures how many meters half a degree of longitude spans at this latitude, then scales
        // to the requested meters.
        point.setLongitude(location.getLongitude() + 0.5);
        double distance2 = location.distanceTo(point);
        double ratio = (0.5d / distance2);
        // Example: if 0.5 degrees is 40000 m, 100 m maps to 0.00125 degrees of longitude.
        double lng2 = location.getLongitude() + (meters * ratio);
        LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng pic = new LatLng(location.getLatitude(), lng2);
        Point p = projection.toScreenLocation(center);
        Point p2 = projection.toScreenLocation(pic);
        return Math.abs(p2.x - p.x);
    }

    public static float metersToPixels2(float meters, Location location, int mapZoom) {
        // Web Mercator scale: 256 * 2^zoom pixels span the equator, stretched by 1 / cos(latitude).
        double pixelsPerMeter = Math.pow(2, mapZoom) * 256 / EQUATOR_LENGTH / Math.cos(Math.toRadians(location.getLatitude()));
        return (float) pixelsPerMeter * meters;
    }

    public static double feetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    public static double metersToFeet(double meters) {
        return meters / METERS_PER_FOOT;
    }

    public static double metersToKm(double meters) {
        return meters / 1000;
    }

    public static double metersToMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    public static double milesToMeters(double miles) {
        return miles * METERS_PER_MILE;
    }
}
