/*
 * Keeps a speed-dependent alert zone around the latest location fix: a radius multiplier and an
 * angular sector centred on the direction of travel. locationUpdated derives speed in km/h and
 * heading, then computeParams maps the speed to multiplier, sector width, start angle and zoom
 * level. isWithinArea tests a POI against that zone. A delayed runnable zeroes the speed when no
 * fix arrives within 2.9 s. Until a fix has been recorded, every POI tests as outside.
 */
package com.lornezo.model;

import android.location.Location;
import android.os.Handler;

import com.lornezo.LorneZoApp;
import com.lornezo.utils.GeoUtils;

public class DynamicAlertArea {

    /**
     * Sector in degrees, measured counterclockwise from east, that starts at startAngle and spans
     * angle; 360 means all directions.
     */
    private double startAngle;
    private double angle;

    /**
     * Scales each POI type's alert range: 1.0 when stopped, up to 5.0 at high speed.
     */
    private double multiplier;
    private double heading;
    private double speed;
    private int zoomLevel = 15;
    private double screenWidthInPixels;

    /**
     * Speeds in km/h below MIN_SPEED count as stopped; computed speeds above MAX_SPEED are treated
     * as 0.
     */
    private static final double MIN_SPEED = 5.0;
    private static final double MAX_SPEED = 1000;

    /**
     * A heading derived from two fixes is only used when they are at most this many milliseconds
     * apart.
     */
    private static final long MAX_INTERVAL = 10000;

    private long oldMillis;
    private Location oldLocation;
    private Handler toResetHandler;

    /**
     * Runs only if no fix arrived within the posted delay; it drops the speed to 0 and keeps the
     * heading.
     */
    private Runnable resetAngle = new Runnable() {

        @Override
        public void run() {
            speed = 0;
            computeParams();

        }
    };

    public DynamicAlertArea() {
    }

    public void locationUpdated(Location location) {

        long currentTime = System.currentTimeMillis();

        // Cancelling first leaves a single pending reset, timed from the latest fix.
        if (toResetHandler != null) {
            toResetHandler.removeCallbacks(resetAngle);
        }

        if (oldLocation != null && location != null) {
            double currentHeading = this.heading;
            long dif = currentTime - oldMillis;
            double currentSpeed;
            if(location.hasSpeed()) {
                // m/s times 3.6 gives km/h; for example, 25 m/s is 90 km/h.
                currentSpeed = location.getSpeed() * 3.6;
                if (currentSpeed >= MIN_SPEED) {
                    if (location.hasBearing()) {
                        currentHeading = location.getBearing();
                    } else if (dif <= MAX_INTERVAL) {
                        currentHeading = GeoUtils.finalTrueCourse(
                                oldLocation,
                                location);
                    }
                }
            }else{
                // Distance over elapsed milliseconds, times 3600: 50 over 2000 ms gives 90, which
                // is km/h when distance is in metres. A zero interval gives infinity, which the
                // cap below turns into 0.
                currentSpeed = GeoUtils.distance(oldLocation, location)  / (double) dif * 3600;
                if (currentSpeed > MAX_SPEED)
                    currentSpeed = 0;
                if (currentSpeed >= MIN_SPEED) {
                    if (dif <= MAX_INTERVAL) {
                        currentHeading = GeoUtils.finalTrueCourse(
                                oldLocation, 
                                location);
                    }
                }
            }
            // the heading only changes when moving fast enough; slower counts as stopped
            if (currentSpeed >= MIN_SPEED) {
                speed = currentSpeed;
                heading = currentHeading;
            } else {
                speed = 0;
            }
        } else {
            // The first fix, or a null one, resets heading and speed.
            heading = 0;
            speed = 0;
        }

        computeParams();

        if (toResetHandler == null) {
            // Created on the first call, so it is tied to that thread's looper, and that thread
            // needs one.
            toResetHandler = new Handler();
        }
        toResetHandler.postDelayed(resetAngle, 2900);

        // A null location is stored too, so the next update goes through the reset branch again.
        this.oldLocation = location;
        this.oldMillis = currentTime;
    }

    public boolean isWithinArea(POI poi) {
        boolean isWithin = false;

        if (oldLocation != null){

            double fromLat = oldLocation.getLatitude();
            double fromLng = oldLocation.getLongitude();
            double toLat = poi.getLatitude();
            double toLng = poi.getLongitude();

            double dist = GeoUtils.distance(fromLat, fromLng,
                    toLat, toLng);

            // Example: an alert range of 300 at 60 km/h (multiplier 2.5) gives a radius of 750.
            double normAlertDist = (LorneZoApp.getPOIManager().getAlertRange(
                    poi.getPOITypeIndex()));

            double dynDist = normAlertDist * multiplier;

            isWithin = dist <= dynDist;

            if (isWithin) {
                // Converts the bearing to the POI into the same east-based counterclockwise angle
                // the sector uses.
                double _alpha = 90.0 - (GeoUtils.initialTrueCourse(fromLat, fromLng, toLat, toLng));
                isWithin = checkAngle(_alpha);

            }

            if (isWithin) {
                double poiDir = poi.getDirection();
                // A POI with its own direction must also point within the sector, using the same
                // conversion.
                if (poiDir != POI.DIRECTION_DEFAULT && poiDir >= 0) {
                    isWithin = checkAngle(90.0 - poiDir);
                }
            }
        }
        return isWithin;
    }

    private boolean checkAngle(double dir) {

        // These loops bring dir into [startAngle, startAngle + 360), so only the upper edge needs
        // testing. Example: heading 0 at 60 km/h gives startAngle 45 and angle 90; dir 90 passes,
        // while dir 0 becomes 360 and fails.
        while (dir > startAngle) {
            dir -= 360;
        }
        while (dir < startAngle) {
            dir += 360;
        }

        return !(dir < startAngle || dir > (startAngle + angle));
    }

    private int calculateZoomLevel(int x){
        int zoom = 1;
        double groundResolution = 156542.984375;
        double meters = screenWidthInPixels * groundResolution;

        while (meters > x){
            groundResolution = groundResolution / 2.0;
            meters = screenWidthInPixels * groundResolution;
            zoom++;
        }

        if (zoom > 21)
            zoom = 21;

        return zoom < 1 ? 1 : zoom;
    }

    private void computeParams(){
        final double currentSpeed = speed;

        // Higher speed widens the radius and narrows the sector; for example, 60 km/h gives
        // multiplier 2.5 and a 90-degree sector.
        if (currentSpeed < 5 ) {
            multiplier = 1.0;
            angle = 360.0;
        } else if (currentSpeed < 30 ) {
            multiplier = 1.5;
            angle = 180.0;
        } else if (currentSpeed < 50 ) {
            multiplier = 2.0;
            angle = 120.0;
        } else if (currentSpeed < 70 ) {
            multiplier = 2.5;
            angle = 90.0;
        } else if (currentSpeed < 90 ) {
            multiplier = 3.0;
            angle = 75.0;
        } else if (currentSpeed < 130 ) {
            multiplier = 4.0;
            angle = 60.0;
        } else if (currentSpeed < 170) {
            multiplier = 5.0;
            angle = 45.0;
        } else {
            multiplier = 5.0;
            angle = 30.0;
        }

        // Zoom steps down from 18 to 15 as speed rises.
        if (currentSpeed < 10 ) {
            zoomLevel = 18;
        } else if (currentSpeed < 70 ) {
            zoomLevel = 17;
        } else if (currentSpeed < 110 ) {
            zoomLevel = 16;
        } else {
            zoomLevel = 15;
        }

        if (zoomLevel < 1) zoomLevel = 1;
        if (zoomLevel > 21) zoomLevel = 1;

        // Centres the sector on the heading in east-based angles: heading 0 with angle 90 gives
        // 45, and heading 90 with angle 360 gives -180, which wraps to 180.
        startAngle = 90.0 - heading - (angle / 2.0);
        while (startAngle < 0)
            startAngle += 360.0;

    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getAngle() {
        return angle;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public double getHeading() {
        return heading;
    }

    public double getSpeed() {
        return speed;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getScreenWidthInPixels() {
        return screenWidthInPixels;
    }

    public void setScreenWidthInPixels(double screenWidthInPixels) {
        this.screenWidthInPixels = screenWidthInPixels;
    }
}
