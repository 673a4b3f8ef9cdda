/*
 * Caches four camera settings, read once in initialize: the live-camera flag, the maximum number
 * of cameras, the search range in miles and the refresh interval. Getters return the cached
 * fields. Each setter updates its field and then writes that one key. The range stays in miles and
 * is converted to meters only when getCameraRangeInMeters is called.
 */
package com.lornezo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.Utils;

/**
 * Singleton for traffic-camera settings stored in the "LorneZo" preferences file. initialize
 * must run before any accessor. Setters use commit, which writes synchronously on the calling
 * thread.
 */
public class TrafficCameraManager {
    private static TrafficCameraManager mInstance;
    private SharedPreferences mSharedPreference;
    private boolean liveTrafficCamera;
    private int cameraMaxNr;
    private float cameraRange;
    private int cameraInterval;
    private String cameraExpirationTime;

    private TrafficCameraManager() {
    }

    public static TrafficCameraManager getInstance() {
        if (mInstance == null) {
            mInstance = new TrafficCameraManager();
        }
        return mInstance;
    }

    public void initialize(Context context) {
        mSharedPreference = context.getSharedPreferences("LorneZo", Context.MODE_PRIVATE);
        // initSavedValues runs last and overwrites every field that initDefaults set, falling back
        // to the same values (true, 6, 25, 5). Changing a default therefore means changing it in
        // both places.
        this.initDefaults();
        this.initSavedValues();
    }

    private void initDefaults() {
        this.liveTrafficCamera = true;
        this.cameraMaxNr = 6;
        this.cameraRange = 25;
        this.cameraInterval = 5;
    }

    private void initSavedValues() {
        // Keys are literal strings such as "@string/KEY_CAMERA_ENABLE", used verbatim rather than
        // as resource references.
        this.liveTrafficCamera = getSharedPreferences().getBoolean("@string/KEY_CAMERA_ENABLE", true);
        this.cameraMaxNr = getSharedPreferences().getInt("@string/KEY_CAMERA_MAX_NR", 6);
        this.cameraRange = getSharedPreferences().getFloat("@string/KEY_CAMERA_RANGE", 25);
        this.cameraInterval = getSharedPreferences().getInt("@string/KEY_CAMERA_INTERVAL", 5);
    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreference;
    }

    private SharedPreferences.Editor getSHEditor() {
        // Opens a new Editor per call; each setter writes its one key through its own editor.
        return mSharedPreference.edit();
    }

    public boolean isLiveTrafficCameraEnable() {
        return liveTrafficCamera;
    }

    public void setLiveTrafficCameraEnable(boolean value) {
        this.liveTrafficCamera = value;
        SharedPreferences.Editor editor = getSHEditor();
        editor.putBoolean("@string/KEY_CAMERA_ENABLE", value);
        editor.commit();
    }

    public int getCameraMaxNr() {
        return cameraMaxNr;
    }

    /**
     * No bounds check is made. TrafficCamera treats exactly 1 as a special case and then does not
     * fire its load event from checkImageRefresh.
     */
    public void setCameraMaxNr(int count) {
        this.cameraMaxNr = count;
        SharedPreferences.Editor editor = getSHEditor();
        editor.putInt("@string/KEY_CAMERA_MAX_NR", count);
        editor.commit();
    }

    public float getCameraRangeInMiles() {
        return cameraRange;
    }

    /**
     * Converts the stored miles through GeoUtils and narrows the double result to float; the
     * stored value itself stays in miles.
     */
    public float getCameraRangeInMeters() {
        return (float) GeoUtils.milesToMeters(cameraRange);
    }

    public void setCameraRangeInMiles(float range) {
        this.cameraRange = range;
        SharedPreferences.Editor editor = getSHEditor();
        editor.putFloat("@string/KEY_CAMERA_RANGE", range);
        editor.commit();
        Utils.logI("[TRAFFIC CAMERA] New camera range: " + range);
    }

    public int getCameraInterval() {
        return cameraInterval;
    }

    /**
     * Stored as given without a range check, and reloaded by initialize with 5 as the fallback.
     */
    public void setCameraInterval(int interval) {
        this.cameraInterval = interval;
        SharedPreferences.Editor editor = getSHEditor();
        editor.putInt("@string/KEY_CAMERA_INTERVAL", interval);
        editor.commit();
    }
}
