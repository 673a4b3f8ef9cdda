/*
 * Represents one map point, made up of a position, a type, a travel direction and a pin color. It
 * translates between the external type ids and the type index used by the parallel tables
 * POI_TYPE_NAMES, POI_TYPE_IDS and POI_TYPE_IGNORE_DIRECTION. A point is built either from raw
 * values or from a SharedPreferences record that save wrote, and the raw-value constructors set
 * the type before calling checkDirection, because the type decides whether a direction is kept.
 * Callers keep distance and the alert counter up to date as the device moves. Equality and hashing
 * use only the id, and two comparators sort lists by distance or by type index.
 */
package com.lornezo.model;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lornezo.R;
import com.lornezo.utils.Constants;
import com.lornezo.utils.GeoUtils;

import java.util.Comparator;

public class POI {

    /**
     * A new distance at least this much above the old one makes setDistance(Location) return
     * false; the units are those of GeoUtils.distance.
     */
    private static final double DISTANCE_THRESHOLD = 10.0;

    /**
     * Indexed by type index, not by type id; a true entry makes checkDirection replace the
     * direction with -1, for example index 1 (Red Light Camera).
     */
    private static final boolean[] POI_TYPE_IGNORE_DIRECTION = new boolean[] {
        false,  // Speed Trap
        true,   // Red Light Camera
        true,   // Speed Camera
        true,   // Red Light + Speed Camera
        true,   // DUI Check Point
        false,  // School Zone
        false,  // Dangerous Curve
        false,  // Dangerous Intersection
        false,  // Speed Bump
        false,  // Accident traffic
        false,  // Railroad Crossing
        true,   // Police Station
        false,  // Flooded road
        true,   // Tornado Alert
        true,   // Severe Weather
        true,   // Stop Sign Camera
        false,  // Fire alert
        false,  // Pot hole
        false,  // Amber
        false   // Reminder
    };

    /**
     * Stored colors are 1-based positions in this array (see colorFromString and getColor), and
     * loadMarkers looks up a pin_<name> drawable for each name.
     */
    public static final String[] COLORS = new String[] {"gray", "green", "red", "white", "yellow"};
    public static final int NUM_COLORS = COLORS.length;

    /**
     * Display names by type index; POI_TYPE_IDS, POI_TYPE_IGNORE_DIRECTION and the marker grid in
     * POIMarkerManager use the same order, so the entries must stay aligned.
     */
    public static final String[] POI_TYPE_NAMES = new String[] {
        "Speed Trap",
        "Red Light Camera",
        "Speed Camera",
        "Red Light + Speed Camera",
        "DUI Check Point",
        "School Zone",
        "Dangerous Curve",
        "Dangerous Intersection",
        "Speed Bump",
        "Accident traffic",
        "Railroad Crossing",
        "Police Station",
        "Flooded road",
        "Tornado Alert",
        "Severe Weather",
        "Stop Sign Camera",
        "Fire alert",
        "Pot hole",
        "Amber",
        "Reminder"
    };

    /**
     * External type id for each type index, the inverse of POI_TYPE_IDS_REV; for example index 0
     * holds id 5 and index 5 holds id 13.
     */
    public static final int[] POI_TYPE_IDS = new int[] {
        5,  // Speed Trap
        1,  // Red Light Camera
        3,  // Speed Camera
        2,  // Red Light + Speed Camera
        9,  // DUI Check Point
        13, // School Zone
        12, // Dangerous Curve
        11, // Dangerous Intersection
        14, // Speed Bump
        19, // Accident traffic
        10, // Railroad Crossing
        15, // Police Station
        18, // Flooded road
        16, // Tornado Alert
        17, // Severe Weather
        20, // Stop Sign Camera
        21, // Fire alert
        22, // Pot hole
        23, // Amber
        24  // Reminder
    };

    // maps a POI type id to its index in POI_TYPE_IDS / POI_TYPE_NAMES
    public static final int[] POI_TYPE_IDS_REV = new int[]{
      -1,
       1,
       3,
       2,
       2,
       0,
       0,
       0,
       0,
       4,
      10,
       7,
       6,
       5,
       8,
      11,
      13,
      14,
      12,
       9,
      15,
      16,
      17,
      18,
      19,
      -1
    };

    /**
     * Twenty, the length of the name table; checkDirection and the marker grid bound type indices
     * by it.
     */
    public static final int NUM_POI_TYPES = POI_TYPE_NAMES.length;

    public static int DIRECTION_DEFAULT = 180;
    private final int id;
    private final double latitude, longitude;
    private int poiTypeIndex;
    private final double direction;
    /**
     * Starts at 0, which setDistance(Location) treats as having no previous value.
     */
    private double distance;
    private final int color; // 1-based index into COLORS, -1 if unknown
    /**
     * Countdown that setCondNumAlerts sets once per round and decNumAlerts lowers.
     */
    private int numAlerts;
    /**
     * Guards setCondNumAlerts so that only the first call after construction or resetAdded stores
     * a count.
     */
    private boolean wasAdded;

    //REMINDER VARIABLE
    protected boolean isReminder;
    private boolean silenced;

    /**
     * An unknown color name becomes -1, which getColor shows as the last color in COLORS.
     */
    public POI(int id, double latitude, double longitude, int poiType, double direction, String color) {

        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.color = colorFromString(color);
        // Must come before checkDirection, which reads poiTypeIndex to decide whether the
        // direction is dropped.
        setPOIType(poiType);
        this.direction = checkDirection(direction);
        setDistance(0);
        numAlerts = 0;
        wasAdded = false;
    }

    /**
     * Same as the other raw-value constructor, except the color is already a 1-based number and is
     * stored as given.
     */
    public POI(int id, double latitude, double longitude, int poiType, double direction, int color) {
        
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.color = color;
        setPOIType(poiType);
        this.direction = checkDirection(direction);
        setDistance(0);
        numAlerts = 0;
        wasAdded = false;
    }


    /**
     * Reads the keys save writes under the prefix <loc>.<id>., so loc a and slot 3 give keys such
     * as a.3.lat; missing keys fall back to id 0, no type, position 0,0, direction -1 and color
     * -1.
     */
    public POI(final SharedPreferences prefs, final String loc, final int id) {
        // load a POI from cached data
        final String key = loc + "." + id + ".";
        this.id = prefs.getInt(key + "id", 0);
        setPOIType(prefs.getInt(key + "type", -1));
        this.latitude = prefs.getFloat(key + "lat", 0);
        this.longitude = prefs.getFloat(key + "lng", 0);
        // The stored value already went through checkDirection before save wrote it, so it is read
        // back without checking again.
        this.direction = prefs.getFloat(key + "dir", -1);
        this.color = prefs.getInt(key + "color", -1);
        setDistance(0);
        numAlerts = 0;
        wasAdded = false;
    }

    // save the cached data for this POI
    public void save(final SharedPreferences.Editor editor, final String loc, final int id) {
        final String key = loc + "." + id + ".";
        editor.putInt(key + "id", this.id);
        editor.putInt(key + "type", this.getPOIType());
        editor.putFloat(key + "lat", (float) this.latitude);
        editor.putFloat(key + "lng", (float) this.longitude);
        editor.putFloat(key + "dir", (float) this.direction);
        editor.putInt(key + "color", this.color);
    }

    // remove the cached data for this POI
    public void clearPreference(final SharedPreferences.Editor editor, final String loc, final int id) {
        // Removes the six keys that save writes; the caller still has to commit or apply the
        // editor.
        final String key = loc + "." + id + ".";
        editor.remove(key + "id");
        editor.remove(key + "type");
        editor.remove(key + "lat");
        editor.remove(key + "lng");
        editor.remove(key + "dir");
        editor.remove(key + "color");
    }

    // return the globally unique ID for this POI
    public int getID() {
        return (id);
    }

    // return the latLng for this POI
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A negative id means no type. Ids 25 and above, or id 0, which maps to -1, also leave the
     * point without a type.
     */
    public void setPOIType(int poiType) {
        if (poiType >= 0 && poiType < POI_TYPE_IDS_REV.length) {
            // For example, id 13 gives index 5 (School Zone), and id 4 gives index 2, the same as
            // id 3.
            poiTypeIndex = POI_TYPE_IDS_REV[poiType];
        } else {
            poiTypeIndex = -1;
        }
    }

    public int getPOITypeIndex() {
        return (poiTypeIndex);
    }

    /**
     * Goes back through POI_TYPE_IDS, so a point set with id 4 reports 3.
     */
    public int getPOIType() {
        if (poiTypeIndex >= 0) {
            return (POI_TYPE_IDS[poiTypeIndex]);
        }
        return (-1);
    }

    /**
     * Linear search over the id table that logs the input and the result; for example 9 gives DUI
     * Check Point, and an unknown id such as 0 gives null.
     */
    public static String getPOITypeStr(int id) {
        Log.d("PA", "getPOITypeStr -> poiTypeId == " + id);
        for (int i = 0; i < POI_TYPE_IDS.length; i++) {
            if (id == POI_TYPE_IDS[i]) {
                final String ret = POI_TYPE_NAMES[i];
                Log.d("PA", "getPOITypeStr -> result == " + ret);
                return (ret);
            }
        }
        return (null);
    }

    /**
     * Values above 360 and types marked in POI_TYPE_IGNORE_DIRECTION become -1, meaning no
     * direction; other values, negatives included, pass through. For example 400 gives -1, 90 on a
     * Speed Trap stays 90, and 90 on a Speed Camera gives -1.
     */
    public double checkDirection(double direction) {
        if (direction > 360) {
            direction = -1;
        }
        if (poiTypeIndex >= 0 && poiTypeIndex < NUM_POI_TYPES) {
            if (POI_TYPE_IGNORE_DIRECTION[poiTypeIndex]) {
                direction = -1;
            }
        }
        return (direction);
    }

    public double getDirection() {
        return direction;
    }

    /**
     * Builds LatLng from the position rounded down to whole microdegrees.
     */
    public LatLng getGeoPoint() {
        // The int casts truncate toward zero, so 45.1234567 becomes 45.123456 and -73.9876549
        // becomes -73.987654.
        final int lat = (int) (latitude * 1E6);
        final int lng = (int) (longitude * 1E6);
        return new LatLng(lat / 1E6, lng / 1E6);
    }

    public String getSnippet() {
        // Produces the type index as text, so type id 13 gives 5; this needs a typed point,
        // because -1 from getPOIType is not a valid array index.
        return "" + (POI_TYPE_IDS_REV[getPOIType()]);
    }


    public int getNumAlerts() {
        return (numAlerts);
    }

    /**
     * Later calls are ignored until resetAdded runs, so repeated updates within one round do not
     * reset the countdown.
     */
    public void setCondNumAlerts(final int numAlerts) {
        if (!wasAdded) {
            wasAdded = true;
            this.numAlerts = numAlerts;
        }
    }

    public void resetAdded() {
        wasAdded = false;
    }

    /**
     * Pre-decrements and returns the new value: 3 returns 2, and 0 returns -1.
     */
    public int decNumAlerts() {
        return (--numAlerts);
    }

    // return the distance to the POI
    public double getDistance() {
        return (distance);
    }

    // set the distance to the POI
    public void setDistance(double dist) {
        distance = dist;
    }

    // set the distance from a location; returns true if there was no previous
    // distance or it grew by less than the threshold
    public boolean setDistance(final Location location) {
        final double oldDist = distance;
        distance = GeoUtils.distance(latitude, longitude,
                location.getLatitude(), location.getLongitude());
        // With an old value of 100, a new value of 105 returns true, 112 returns false, and any
        // decrease returns true; an old value below 0.00001, as after construction, always returns
        // true.
        return (oldDist < 0.00001 || distance - oldDist < DISTANCE_THRESHOLD);
    }

    public boolean isReminder() {
        return isReminder;
    }

    public boolean isSilenced() {
        return silenced;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof POI == false) {
            return false;
        }
        // Equality uses the id alone, and so does hashCode.
        return (id == ((POI) o).id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("#%d at (%.6f, %.6f), type %d", id, latitude, longitude, getPOIType());
    }

    @Override
    public Object clone() {
        // Passing -1 as the type keeps the already checked direction intact; the index is copied
        // afterwards, while wasAdded, silenced and isReminder are not copied.
        final POI clone = new POI(id, latitude, longitude, -1, direction, color);
        clone.poiTypeIndex = this.poiTypeIndex;
        clone.distance = this.distance;
        clone.numAlerts = this.numAlerts;
        return (clone);
    }

    /**
     * Returns the 1-based position, so red gives 3; an unknown name gives -1, and a null argument
     * throws when equals is called on it.
     */
    public static int colorFromString(final String string) {
        for (int i=0; i<NUM_COLORS; i++) {
            if (string.equals(COLORS[i])) {
                return (i + 1);
            }
        }
        return (-1);
    }

    public static class DistanceSorter implements Comparator<POI> {

        public static final DistanceSorter instance = new DistanceSorter();

        @Override
        public int compare(final POI poi1, final POI poi2) {
            // Double.compare puts nearer points first.
            return Double.compare(poi1.getDistance(), poi2.getDistance());
        }
    }

    public static class TypeSorter implements Comparator<POI> {

        public static final TypeSorter instance = new TypeSorter();

        @Override
        public int compare(final POI poi1, final POI poi2) {
            // Plain subtraction cannot overflow because indices lie between -1 and 19; untyped
            // points sort first.
            return (poi1.getPOITypeIndex() - poi2.getPOITypeIndex());
        }
    }

    public Constants.POIType getPOITypeEnum() {
        // Looks for the POIType whose getId equals the external type id and returns null when none
        // matches, which includes untyped points.
        for (final Constants.POIType type : Constants.POIType.values()) {
            if (type.getId() == getPOIType()) {
                return (type);
            }
        }
        return (null);
    }

    public int getAlertIcon() {
        // getPOITypeEnum returns null for unknown types, which take the default icon.
        if (getPOITypeEnum() == null) return R.drawable.ic_speed_trap;
        switch (getPOITypeEnum()) {
            case 	SPEED_CAMERA: 
                return R.drawable.ic_speed_camera;
            case 	SPEED_CAMERA_COMBO:
                return R.drawable.ic_combo_camera;
            case 	RED_LIGHT_CAMERA: 
                return R.drawable.ic_red_light_camera;
            case 	DUI_CHECKPOINT: 
                return R.drawable.ic_dui_checkpoint;
            case 	SCHOOL_ZONE:
                return R.drawable.ic_school_zone;
            case 	DANGEROUS_CURVE: 
                return R.drawable.ic_dangeuros_curve;
            case 	DANGEROUS_INTERSECTION:
                return R.drawable.ic_dangeuros_intersection;
            case 	SPEED_BUMBP:
                return R.drawable.ic_speed_bump;
            case 	ACCIDENT_TRAFFIC:
                return R.drawable.ic_accident_traffic;
            case 	RAIL_ROAD_CROSSING: 
                return R.drawable.ic_railroad_crossing;
            case 	POLICE_STATION:
                return R.drawable.ic_police_station;
            case 	FLOODED_ROAD: 
                return R.drawable.ic_floaded_roadf;
            case 	TORNADO_ALERT:
                return R.drawable.ic_tornado;
            case SEVERE_WEATHER: 
                return R.drawable.ic_severe_weather;
            case 	STOP_SIGN_CAMERA:
                return R.drawable.ic_stop_sign_camera;
            case 	FIRE_ALERT: 
                return R.drawable.ic_fire_alert;
            case 	POT_HOLE: 
                return R.drawable.ic_pot_hole;
            case 	AMBER: 
                return R.drawable.ic_amber_alert;
            case 	REMINDER:
                return R.drawable.ic_reminder_alert;
            default:
                return R.drawable.ic_speed_trap;
        }
    }

    public String getAlertName(Resources res) {
        // Uses the same fallback as getAlertIcon: unmatched types get the speed trap text.
        if (getPOITypeEnum() == null) return res.getString(R.string.string_speedtrap);
        switch (getPOITypeEnum()) {
            case 	SPEED_CAMERA: 
                return res.getString(R.string.string_speedcamera);
            case 	SPEED_CAMERA_COMBO: 
                return res.getString(R.string.string_combocamera);
            case 	RED_LIGHT_CAMERA: 
                return res.getString(R.string.string_redlightcamera);
            case 	DUI_CHECKPOINT: 
                return res.getString(R.string.string_duicheckpoint);
            case 	SCHOOL_ZONE: 
                return res.getString(R.string.string_schoolzone);
            case 	DANGEROUS_CURVE:
                return res.getString(R.string.string_dangerouscurve);
            case 	DANGEROUS_INTERSECTION:
                return res.getString(R.string.string_dangerousintersection);
            case 	SPEED_BUMBP: 
                return res.getString(R.string.string_speedbump);
            case 	ACCIDENT_TRAFFIC: 
                return res.getString(R.string.string_accident);
            case 	RAIL_ROAD_CROSSING: 
                return res.getString(R.string.string_railroadcrossing);
            case 	POLICE_STATION: 
                return res.getString(R.string.string_policestation);
            case 	FLOODED_ROAD: 
                return res.getString(R.string.string_flooded);
            case 	TORNADO_ALERT: 
                return res.getString(R.string.string_tornado);
            case 	SEVERE_WEATHER: 
                return res.getString(R.string.string_severeweather);
            case 	STOP_SIGN_CAMERA: 
                return res.getString(R.string.string_stopsigncamera);
            case 	FIRE_ALERT:
                return res.getString(R.string.string_firealert);
            case 	POT_HOLE: 
                return res.getString(R.string.string_pothole);
            case 	AMBER: 
                return res.getString(R.string.string_amber);
            case 	REMINDER: 
                return res.getString(R.string.txtReminderAlert);
            default:
                return res.getString(R.string.string_speedtrap);

        }
    }

    public int getColor() {
        // Turns the 1-based stored color into a 0-based index into COLORS: 3 gives 2 (red), while
        // -1 or 0 give 4 (yellow).
        if (color > 0) {
            return (color - 1);
        }
        return (POI.NUM_COLORS - 1);
    }
    
    public String getTitle() {
        return "Title";
    }

}
