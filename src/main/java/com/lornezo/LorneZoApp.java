/*
 * Sets up process-wide static state once, when the app process starts: a private preferences
 * store, the app context, the Configuration object, Settings, the POI and traffic camera managers,
 * the saved username and password, and Flurry analytics. onCreate must assign mSharedPreference
 * and mContext before init() runs, because Settings, initManagers and loadSavedConfiguration read
 * them through the static fields. The rest of the app then reaches preferences, managers and
 * configuration through static accessors. Until onCreate has run, the manager and configuration
 * getters return null and the preference helpers cannot work, since every one of them dereferences
 * mSharedPreference.
 */
package com.lornezo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.lornezo.model.Configuration;
import com.lornezo.model.POIManager;
import com.lornezo.model.Settings;
import com.lornezo.model.TrafficCameraManager;
import com.lornezo.network.NetworkUtils;
import com.lornezo.utils.Utils;

public class LorneZoApp extends Application {

    public static final boolean DEBUG = false;
    public static final String TAG = "LorneZo";

    private static SharedPreferences mSharedPreference;
    private static TrafficCameraManager mTrafficCameraManager;
    private static POIManager mPOIManager;
    private static Configuration mConfiguration;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Opened before init() because Settings.init and loadSavedConfiguration both read from
        // this store.
        mSharedPreference = getSharedPreferences("LorneZo", Context.MODE_PRIVATE);
        // Stored before init() because initManagers passes getContext() to each manager's
        // initialize call.
        mContext = this;

        init();
    }

    public void init() {
        // clearConfiguration later swaps this field for Configuration.newInstance(), so a
        // Configuration reference kept by a caller can differ from what getConfiguration returns
        // afterwards.
        mConfiguration = Configuration.getInstance();
        Settings.getInstance().init(mSharedPreference);

        initManagers();
        loadSavedConfiguration();
        initFlurry();
    }

    private void initFlurry() {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Each manager is initialized with the application context and only then cached, so the cached
     * field is never an uninitialized manager.
     */
    public static void initManagers() {
        POIManager.getInstance().initialize(getContext());
        mPOIManager = POIManager.getInstance();

        TrafficCameraManager.getInstance().initialize(getContext());
        mTrafficCameraManager = TrafficCameraManager.getInstance();
    }

    /**
     * When no credentials were saved, both reads return null and the configuration receives null
     * username and password.
     */
    public static void loadSavedConfiguration() {
        String username = LorneZoApp.getPreferenceString("KEY_USERNAME", null);
        String password = LorneZoApp.getPreferenceString("KEY_PASSWORD", null);

        LorneZoApp.getConfiguration().setUsername(username);
        LorneZoApp.getConfiguration().setPassword(password);
    }

    /**
     * Clears the in-memory state first, then the stored credentials. Putting a null String into
     * SharedPreferences removes the key, so the next loadSavedConfiguration reads null.
     */
    public static void logoutUser() {
        clearConfiguration();
        setPreferenceString("KEY_USERNAME", null);
        setPreferenceString("KEY_PASSWORD", null);
    }

    /**
     * The setters null out the current object, which is also visible to anyone still holding it,
     * before the field is replaced with a fresh instance.
     */
    public static void clearConfiguration() {
        NetworkUtils.setDEVICE_ID(null);

        LorneZoApp.getConfiguration().setUsername(null);
        LorneZoApp.getConfiguration().setPassword(null);
        LorneZoApp.getConfiguration().setUserSubscription(null);
        LorneZoApp.getConfiguration().setSubscriptionList(null);
        LorneZoApp.getConfiguration().setFreeSubscription(null);
        LorneZoApp.getConfiguration().setSessionId(null);

        mConfiguration = Configuration.newInstance();
    }

    /**
     * Every setter below uses apply(), which updates the in-memory values at once and writes to
     * disk asynchronously, so a getter called right after a setter already sees the new value.
     */
    public static String getPreferenceString(String key, String defValue) {
        return mSharedPreference.getString(key, defValue);
    }

    public static void setPreferenceString(String key, String value) {
        mSharedPreference.edit().putString(key, value).apply();
    }

    public static long getPreferenceLong(String key, long defValue) {
        return mSharedPreference.getLong(key, defValue);
    }

    public static void setPreferenceLong(String key, long value) {
        mSharedPreference.edit().putLong(key, value).apply();
    }

    public static int getPreferenceInteger(String key, int defValue) {
        return mSharedPreference.getInt(key, defValue);
    }

    public static void setPreferenceInteger(String key, int value) {
        mSharedPreference.edit().putInt(key, value).apply();
    }

    public static boolean getPreferenceBoolean(String key, boolean defValue) {
        return mSharedPreference.getBoolean(key, defValue);
    }

    public static void setPreferenceBoolean(String key, boolean value) {
        mSharedPreference.edit().putBoolean(key, value).apply();
    }

    private static Context getContext() {
        return mContext;
    }

    public static boolean isWifiConnected() {
        return Utils.isWifiConnected(getContext());
    }

    // This method will return the TrafficCameraManager instance
    public static TrafficCameraManager getTrafficCameraManager() {
        return mTrafficCameraManager;
    }

    // This method will return the POIManager instance
    public static POIManager getPOIManager() {
        return mPOIManager;
    }

    public static Configuration getConfiguration() {
        return mConfiguration;
    }
}
