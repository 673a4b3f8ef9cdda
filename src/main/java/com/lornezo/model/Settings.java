/*
 * Keeps the app's user settings in memory and mirrors each change into SharedPreferences. The one
 * shared instance reads every value once from the preferences passed to init. After that, getters
 * return the cached fields, and each setter updates its field and then writes that single key. The
 * nested enum lists the alert categories with their server ids, string resources and per-type
 * defaults. Which of them are enabled is decided by POIManager, looked up by each constant's
 * ordinal.
 */
package com.lornezo.model;

import android.content.SharedPreferences;

import com.lornezo.R;
import com.lornezo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Settings {

    /**
     * Created lazily by getInstance; every caller shares this one object and its cached values.
     */
    private static Settings mInstance;
    private SharedPreferences mSharedPreference;

    private int pushNearbyRadius;
    private boolean isNearbyStatus;
    private boolean isUseMetric;
    private boolean isNightMode;
    private int brightness;
    private boolean isKeepScreenAlwaysOn;
    private boolean isSmartZoomEnabled;
    private int mapType;
    private boolean isPushEnabled;


    public static Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }
        return mInstance;
    }

    /**
     * Must run before any setter: until then mSharedPreference is null and getSHEditor throws
     * NullPointerException. Calling it again re-reads every field from the new source. Defaults
     * apply only when a key is absent, so a fresh install gets push off, nearby status on, radius
     * 1640, brightness 100, screen-on and smart zoom on, and map type 0.
     */
    public void init(SharedPreferences sharedPreferences) {
        mSharedPreference = sharedPreferences;
        isPushEnabled = getPreferenceBoolean("KEY_PUSH_STATUS", false);
        isNearbyStatus = getPreferenceBoolean("KEY_PUSH_NEARBY_STATUS", true);
        pushNearbyRadius = getPreferenceInteger("KEY_PUSH_RADIUS", 1640);
        // Keys such as "@string/KEY_METRIC" are plain string literals used verbatim as preference
        // names, not resource lookups, so any other reader of these preferences must use exactly
        // the same text.
        isUseMetric = getPreferenceBoolean("@string/KEY_METRIC", false);
        isNightMode = getPreferenceBoolean("@string/KEY_NIGHT_MODE", false);
        brightness = getPreferenceInteger("@string/KEY_BRIGHTNESS", 100);
        isKeepScreenAlwaysOn = getPreferenceBoolean("@string/KEY_SCREEN_ALWAYS_ON", true);
        isSmartZoomEnabled = getPreferenceBoolean("@string/KEY_SMART_ZOOM", true);
        mapType = getPreferenceInteger("@string/KEY_MAP", 0);
    }

    /**
     * Walks the enum in declaration order and keeps each constant whose ordinal POIManager reports
     * as enabled. The lookup uses ordinal, not getId: SPEED_TRAP is index 0 although its id is 5,
     * so reordering or inserting constants changes which stored flag each type maps to. When
     * nothing is enabled the result is an empty list, never null.
     */
    public List<Settings.SettingsAlertTypes> getEnabledPOITypes() {
        // Sized for the worst case, where every type is enabled.
        List<Settings.SettingsAlertTypes> list = new ArrayList<>(Settings.SettingsAlertTypes.values().length);
        for (SettingsAlertTypes item : SettingsAlertTypes.values()) {
            if (POIManager.getInstance().isPoiEnable(item.ordinal())) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Joins the enabled types' server ids with "," through Utils.append, in declaration order.
     * Returns null instead of a string when Utils.isListEmpty reports no enabled types. Ids come
     * from getId, so with SPEED_TRAP and RED_LIGHT enabled the pieces appended are 5 and then 1.
     */
    public String getSerializedEnabledAlertPOITypes() {
        List<Settings.SettingsAlertTypes> enabledAlertPOITypes = getEnabledPOITypes();
        if (Utils.isListEmpty(enabledAlertPOITypes))
            return null;
        String serializedTypes = "";
        for (SettingsAlertTypes item : enabledAlertPOITypes) {
            serializedTypes = Utils.append(serializedTypes, String.valueOf(item.getId()), ",");
        }
        return serializedTypes;
    }

    /**
     * Set the radius for nearby push alerts.
     *
     * @param radius
     */
    public void setPushRadius(int radius) {
        // Field first, then persist: getPushRadius sees the new radius at once, while apply writes
        // the file in the background. The other setters follow the same order.
        pushNearbyRadius = radius;
        setPreferenceInteger("KEY_PUSH_RADIUS", radius);
    }

    public int getPushRadius() {
        return pushNearbyRadius;
    }

    /**
     * Whether we want to receive nearby status display.
     */
    public boolean isReceivePushNearbyStatus() {
        return isNearbyStatus;
    }

    /**
     * Set whether we want to receive nearby status display.
     *
     * @param isNearbyStatus
     */
    public void setReceivePushNearbyStatus(boolean isNearbyStatus) {
        this.isNearbyStatus = isNearbyStatus;
        setPreferenceBoolean("KEY_PUSH_NEARBY_STATUS", isNearbyStatus);
    }

    /**
     * Whether we want to receive push alerts.
     */
    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    /**
     * Set flag whether we want to receive push alerts.
     *
     * @param enabled - boolean flag
     */
    public void setPushEnabled(boolean enabled) {
        // Written under KEY_PUSH_STATUS, the key init reads with a default of false.
        this.isPushEnabled = enabled;
        setPreferenceBoolean("KEY_PUSH_STATUS", enabled);
    }

    /**
     * Set whether user wants to use metric or imperial units.
     *
     * @param isUseMetric
     */
    public void setUseMetric(boolean isUseMetric) {
        this.isUseMetric = isUseMetric;
        setPreferenceBoolean("@string/KEY_METRIC", isUseMetric);
    }

    /**
     * Returns the state of user settings whether metric or imperial units are being used.
     */
    public boolean isUseMetric() {
        return this.isUseMetric;
    }

    public boolean isNightMode() {
        return isNightMode;
    }

    public void setNightMode(boolean isNightMode) {
        this.isNightMode = isNightMode;
        setPreferenceBoolean("@string/KEY_NIGHT_MODE", isNightMode);
    }

    /**
     * Stored brightness only takes effect in night mode; otherwise this reports full 100. For
     * example, a stored 40 gives 40 with night mode on and 100 with it off. Use getRealBrightness
     * to read the stored value, for instance to show it in an editor.
     */
    public int getBrightness() {
        return isNightMode() ? brightness : 100;
    }

    public int getRealBrightness() {
        return brightness;
    }

    /**
     * Stored even when night mode is off, so the value is used the next time night mode is turned
     * on. No range check is made.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        setPreferenceInteger("@string/KEY_BRIGHTNESS", brightness);
    }

    public boolean isSmartZoomEnabled() {
        return isSmartZoomEnabled;
    }

    public void setSmartZoomEnabled(boolean isSmartZoomEnabled) {
        this.isSmartZoomEnabled = isSmartZoomEnabled;
        setPreferenceBoolean("@string/KEY_SMART_ZOOM", isSmartZoomEnabled);
    }

    public boolean isKeepScreenAlwaysOn() {
        return isKeepScreenAlwaysOn;
    }

    public void setKeepScreenAlwaysOn(boolean isKeepScreenAlwaysOn) {
        this.isKeepScreenAlwaysOn = isKeepScreenAlwaysOn;
        setPreferenceBoolean("@string/KEY_SCREEN_ALWAYS_ON", isKeepScreenAlwaysOn);
    }

    public int getMapType() {
        return this.mapType;
    }

    /**
     * Collapses the stored map type into two values: 0 maps to 1, and any other value, such as 3
     * or -1, maps to 2.
     */
    public int getMapTypeSetting() {
        return getMapType() != 0 ? 2 : 1;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        setPreferenceInteger("@string/KEY_MAP", mapType);
    }

    /**
     * Each call opens a fresh Editor and applies one key. apply updates the in-memory preferences
     * at once and writes to disk asynchronously, so no success result reaches the caller.
     */
    private void setPreferenceInteger(String key, int value) {
        getSHEditor().putInt(key, value).apply();
    }

    private int getPreferenceInteger(String key, int defaultValue) {
        return getSharedPreference().getInt(key, defaultValue);
    }

    private boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return getSharedPreference().getBoolean(key, defaultValue);
    }

    private void setPreferenceBoolean(String key, boolean value) {
        getSHEditor().putBoolean(key, value).apply();
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreference;
    }

    /**
     * Returns a new Editor on every call; an edit made on one is not visible through another until
     * it is applied.
     */
    private SharedPreferences.Editor getSHEditor() {
        return getSharedPreference().edit();
    }

    /**
     * Alert categories. Constructor arguments in order: server id, label string resource,
     * preference key, then value, range, repeat count, sound, visual, vibrate and speed. Every
     * constant currently starts from the same defaults (true, 5, 2, true, true, false, 50). Ids do
     * not follow ordinal order, so never use ordinal() where getId() is expected.
     */
    public enum SettingsAlertTypes {

        SPEED_TRAP(5, R.string.string_speedtrap, "AlertTypePref_Key1", true, 5, 2, true, true, false, 50),
        RED_LIGHT(1, R.string.string_redlightcamera, "AlertTypePref_Key2", true, 5, 2, true, true, false, 50),
        SPEED_CAMERA(3, R.string.string_speedcamera, "AlertTypePref_Key3", true, 5, 2, true, true, false, 50),
        COMBO_CAMERA(2, R.string.string_combocamera, "AlertTypePref_Key4", true, 5, 2, true, true, false, 50),
        DUI_CHECKPOINT(9, R.string.string_duicheckpoint, "AlertTypePref_Key5", true, 5, 2, true, true, false, 50),
        SCHOOL_ZONE(13, R.string.string_schoolzone, "AlertTypePref_Key6", true, 5, 2, true, true, false, 50),
        DANGEROUES_CURVE(12, R.string.string_dangerouscurve, "AlertTypePref_Key7", true, 5, 2, true, true, false, 50),
        DANGETOUES_INTERSECTION(11, R.string.string_dangerousintersection, "AlertTypePref_Key8", true, 5, 2, true, true, false, 50),
        SPEED_BUMP(14, R.string.string_speedbump, "AlertTypePref_Key9", true, 5, 2, true, true, false, 50),
        ACCIDENT_TRAFFIC(19, R.string.string_accident, "AlertTypePref_Key10", true, 5, 2, true, true, false, 50),
        RAILROAD_CROSSING(10, R.string.string_railroadcrossing, "AlertTypePref_Key11", true, 5, 2, true, true, false, 50),
        POLICE_STATION(15, R.string.string_policestation, "AlertTypePref_Key12", true, 5, 2, true, true, false, 50),
        FLOODED_ROAD(18, R.string.string_flooded, "AlertTypePref_Key13", true, 5, 2, true, true, false, 50),
        TORNADO_ALERT(16, R.string.string_tornado, "AlertTypePref_Key14", true, 5, 2, true, true, false, 50),
        SEVERE_WEATHER(17, R.string.string_severeweather, "AlertTypePref_Key15", true, 5, 2, true, true, false, 50),
        STOP_SING_CAMERA(20, R.string.string_stopsigncamera, "AlertTypePref_Key16", true, 5, 2, true, true, false, 50),
        FIRE_ALERT(21, R.string.string_firealert, "AlertTypePref_Key17", true, 5, 2, true, true, false, 50),
        POT_HOLE(22, R.string.string_pothole, "AlertTypePref_Key18", true, 5, 2, true, true, false, 50),
        AMBER(23, R.string.string_amber, "AlertTypePref_Key19", true, 5, 2, true, true, false, 50),
        REMINDER(24, R.string.txtReminderAlert, "AlertTypePref_Key18", true, 5, 2, true, true, false, 50);

        /**
         * Each enum constant exists once per process, so the setters below change these values for
         * every user of that constant. This class never persists those changes.
         */
        private int id;
        private int name;
        private String key;
        private boolean value;
        private float range;
        private int repeatCount;
        private boolean sound;
        private boolean visual;
        private boolean vibrate;
        private int speed;

        SettingsAlertTypes(int id, int name, String key, boolean value, float range, int repeatCount, boolean sound, boolean visual, boolean vibrate, int speed) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.value = value;
            this.range = range;
            this.repeatCount = repeatCount;
            this.sound = sound;
            this.visual = visual;
            this.vibrate = vibrate;
            this.speed = speed;
        }


        public int getId() {
            return id;
        }

        /**
         * A string resource id, not text; resolve it through a Context before displaying it.
         */
        public int getName() {
            return name;
        }

        public void setName(int name) {
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public float getRange() {
            return range;
        }

        public void setRange(float range) {
            this.range = range;
        }

        public int getRepeatCount() {
            return repeatCount;
        }

        public void setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
        }

        public boolean isSound() {
            return sound;
        }

        public void setSound(boolean sound) {
            this.sound = sound;
        }

        public boolean isVisual() {
            return visual;
        }

        public void setVisual(boolean visual) {
            this.visual = visual;
        }

        public boolean isVibrate() {
            return vibrate;
        }

        public void setVibrate(boolean vibrate) {
            this.vibrate = vibrate;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }
    }
}
