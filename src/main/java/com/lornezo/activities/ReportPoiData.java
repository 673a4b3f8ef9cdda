/*
 * A mutable holder for a report about a point of interest: session id, latitude, longitude and POI
 * type, all set through the constructor and changeable with setters.
 */
package com.lornezo.activities;

import com.lornezo.utils.Constants;

public class ReportPoiData {

    /**
     * The values are stored exactly as passed, with no range check on the coordinates and no null
     * check on the id or type.
     */
    public ReportPoiData(String sessionID, double lat, double lon, Constants.POIType poiType) {
        this.sessionID = sessionID;
        this.lat = lat;
        this.lon = lon;
        this.poiType = poiType;
    }

    private String sessionID;

    private double lat, lon;

    private Constants.POIType poiType;

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Constants.POIType getPoiType() {
        return poiType;
    }

    public void setPoiType(Constants.POIType poiType) {
        this.poiType = poiType;
    }
}
