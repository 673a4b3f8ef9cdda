/*
 * Holds, as one shared instance, the per-type POI alert settings, the current, reported and
 * deleted POI lists, and the download and alert ranges, and keeps them in a private
 * SharedPreferences file named "LorneZo". getInstance creates the object on first use, and
 * initialize(context) must run before any method that touches preferences, filters or lists: it
 * opens the preferences, builds the filter and event arrays, sets in-memory defaults and then
 * replaces them with stored values. Each persisting setter updates its field or filter first and
 * then writes the matching key with apply(). Reminder POIs are kept apart, as one Gson JSON string
 * under "reminder_pois", and mergePOIs combines current, reminder, downloaded, deleted and alerted
 * lists into a new list. isReminderPOIValid decides from end date, hour window and weekday whether
 * a reminder applies at the current moment.
 */
package com.lornezo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lornezo.LorneZoApp;
import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * POIManager class.
 * Used to keep POI, Filter list and app configuration.
 */
public class POIManager {

    /**
     * Singleton
     */
    private static POIManager mInstance;
    /**
     * Preference keys
     */
    public static final String KEY_NUM_POI_REPORT = "poi.report.num";
    /**
     * Each list prefix is paired with a KEY_NUM_* count key: POI.save and the POI preference
     * constructor take the prefix plus an index, and the count says how many indexed entries the
     * load methods read back.
     */
    public static final String KEY_POI_REPORT = "poi.report";
    public static final String KEY_POI = "poi";
    public static final String KEY_NUM_POI = "poi.num";
    public static final String KEY_NUM_POI_DELETE = "poi.delete.num";
    public static final String KEY_POI_DELETE = "poi.delete";
    private static final float POI_DOWNLOAD_DEF_RADIUS_METERS = 40233.6F;
    /**
     * Floor, in meters, for the value returned by getDownloadRangeMinusAlertRange.
     */
    private static final double DOWNLOAD_RANGE_MIN = 30.0;

    /**
     * Default POI alert range in meters (274 m = 900 ft).
     */
    private static final int POI_TYPE_RANGE_DEFAULT_MAX = 274;

    /**
     * POIs default alert range (m)
     */
    private static final int[] POI_TYPE_RANGE_DEFAULT_m = {274, 91, 182, 182, 274, 91, 91, 91, 91, 274, 91, 91, 274,
            914, 914, 274, 274, 274, 274, 274};
    /**
     * POIs minimum alert range (m)
     */
    private static final int[] POI_TYPE_RANGE_MIN_m = {30, 30, 30, 30, 91, 30, 30, 30, 30, 30, 30, 30, 30, 152, 152, 30,
            30, 30, 30, 30};
    /**
     * POIs maximum alert range (m)
     */
    private static final int[] POI_TYPE_RANGE_MAX_m = {610, 610, 610, 610, 610, 610, 610, 610, 305, 610, 610, 610, 610,
            1524, 1524, 610, 610, 610, 610, 610};
    /**
     * POIs minimum alert range (ft)
     */
    private static final int[] POI_TYPE_RANGE_MIN = {100, 100, 100, 100, 300, 100, 100, 100, 100, 100, 100, 100, 100,
            500, 500, 100, 100, 100, 100, 100};
    /**
     * POIs maximum alert range (ft)
     */
    private static final int[] POI_TYPE_RANGE_MAX = {2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 1000, 2000, 2000,
            2000, 2000, 5000, 5000, 2000, 2000, 2000, 2000, 2000};
    /**
     * Download radius in miles as chosen by the user; realDownloadRange starts equal to it and can
     * only be lowered, by setRealDownloadRange or by setDownloadRangeInMiles shrinking the radius.
     */
    private float downloadRange;
    private float realDownloadRange;
    /**
     * Cap on the number of POIs per download, 100 by default; setRealDownloadRange treats a
     * response of exactly this size as a full page.
     */
    private int downloadMaxNr;
    /**
     * Kept in memory only; unlike most settings here it is never written to preferences.
     */
    private boolean arePoisClickable;
    /**
     * One filter per entry of POI.POI_TYPE_IDS; every poiIndex argument in the getters and setters
     * indexes this array, so an index outside it throws ArrayIndexOutOfBoundsException.
     */
    private POIFilters[] allPOIFilters; // Array of Filter for all POI types
    private boolean isDynamicRange;
    private boolean alertAllVisual;
    private boolean alertAllVibrate;
    private boolean mUseWifiOnly;
    /**
     * Null until initialize runs; loadPOIList then replaces it with a new list, so references
     * taken before a reload point to the old list.
     */
    private ArrayList<POI> mPOIList; // Keeps th list of POI (cameras and accidents) for current alert interval
    private ArrayList<POI> reportedList; // Keeps the list of reported POI (cameras and accidents)
    private ArrayList<POI> deletedList; // Keeps the list of deleted POI (cameras and accidents)
    /**
     * Set only by initialize; getSHEditor dereferences it, so any persisting setter called before
     * initialize throws NullPointerException.
     */
    private SharedPreferences mSharedPreference;
    // Max POI alert range
    private float maxAlertRange;
    // Observers for the alerting enable state of each POI type
    private final ObservableEvent[] alertingTypesEnableEvents;
    // Observers for changed metrics(English / Metric)
    public final ObservableEvent[] changedMetricsEvent = new ObservableEvent[4];
    // Observers for changed day/night theme
    public final ObservableEvent changedNightModeEvent = new ObservableEvent();
    // Observers for changes to pushTimeCustom
    public final ObservableEvent[] changedPushCustomStatus;
    // Array keeps information for POIs downloaded time range status
    private boolean[] pushTimeCustomStatus;

    /**
     * The three arrays have a fixed size of 20 slots, but their ObservableEvent elements stay null
     * until initializePoiFilters fills them.
     */
    private POIManager() {
        mPOIList = null;
        alertingTypesEnableEvents = new ObservableEvent[20];
        changedPushCustomStatus = new ObservableEvent[20];
        pushTimeCustomStatus = new boolean[20];

        maxAlertRange = 0.0f;
        realDownloadRange = 0.0f;
        arePoisClickable = true;
    }

    /**
     * The instance is created on the first call and the same object is returned on every later
     * call.
     */
    public static POIManager getInstance() {
        if (mInstance == null) {
            mInstance = new POIManager();
        }

        return mInstance;
    }

    /**
     * Order matters: preferences must exist before initializeSharedData reads them, and the
     * filters must exist before initializeDefaults writes into them; stored values then overwrite
     * the defaults.
     */
    public void initialize(Context context) {
        mSharedPreference = context.getSharedPreferences("LorneZo", Context.MODE_PRIVATE);
        initializePoiFilters();
        initializeDefaults();
        initializeSharedData();
    }

    /**
     * Sets in-memory defaults only; nothing is written to preferences here.
     */
    private void initializeDefaults() {
        mPOIList = new ArrayList<>();

        isDynamicRange = true;
        alertAllVisual = true;
        alertAllVibrate = false;

        for (int i = 0; i < POI.POI_TYPE_IDS.length; i++) {
            allPOIFilters[i].setEnable(true);
            allPOIFilters[i].setAlertRange(POI_TYPE_RANGE_DEFAULT_m[i]);
            allPOIFilters[i].setAlertRepeat(2);
            allPOIFilters[i].setAlertSound(true);
            allPOIFilters[i].setAlertVisual(true);
            allPOIFilters[i].setAlertVibrate(true);
            // These in-memory defaults pick types by their id and use 2; the stored defaults
            // written in initializeSharedData pick array indexes 1, 3 and 5 and use 1, and they
            // replace these values once initialize finishes.
            if ((POI.POI_TYPE_IDS[i] == 1) ||
                    (POI.POI_TYPE_IDS[i] == 2) ||
                    (POI.POI_TYPE_IDS[i] == 13)) {
                allPOIFilters[i].setWhenBelow(2);
            } else {
                allPOIFilters[i].setWhenBelow(-1);
            }
        }

        // Set range in meters
        maxAlertRange = POI_TYPE_RANGE_DEFAULT_MAX;
        // calculate the max alert range
        calculateMaxAlertRange();

        // Set downloadRadius in miles
        realDownloadRange = downloadRange = (float) GeoUtils.metersToMiles(POI_DOWNLOAD_DEF_RADIUS_METERS);
        // initializeSharedData, which initialize runs next, replaces the download range, download
        // cap, Wi-Fi flag and the all-type flags using the same fallback values as here.
        downloadMaxNr = 100; // 100 pois

        mUseWifiOnly = false;
    }


    // Save the POI, reported and deleted lists
    public void saveSharedData() {
        // Each getSHEditor call returns a fresh editor and each save method applies its own, so
        // three separate apply calls are made; the lists must be non-null, because each save
        // synchronizes on its list.
        savePOIList(getSHEditor());
        saveReportedPOIList(getSHEditor());
        saveDeletedPOIList(getSHEditor());
    }

    // Write default filter preferences if missing, then read all preferences
    private void initializeSharedData() {
        // Created before the loads, which only read preferences; its defaults are applied in one
        // apply call below.
        SharedPreferences.Editor editor = getSHEditor();
        // Read List of POIs
        loadPOIList();
        loadReportedPOIList();
        loadDeletedPOIList();

        // The enable key of filter 0 acts as the marker that defaults were written; when it exists
        // nothing is written, and any missing key for another type falls back to the getter
        // defaults in the loop below.
        if (!getSharedPreference().contains("filter.0.@string/KEY_POI_ENABLE")) {
            // Set filter values to default
            for (int i = 0; i < allPOIFilters.length; i++) {
                editor.putBoolean("filter." + i + ".@string/KEY_POI_ENABLE", true);
                editor.putFloat("filter." + i + ".@string/KEY_POI_ALERT_RANGE", POI_TYPE_RANGE_DEFAULT_m[i]);
                editor.putInt("filter." + i + ".@string/KEY_POI_ALERT_REPEAT", 2);
                editor.putBoolean("filter." + i + ".@string/KEY_POI_ALERT_SOUND", true);
                editor.putBoolean("filter." + i + ".@string/KEY_POI_ALERT_VISUAL", true);
                editor.putBoolean("filter." + i + ".@string/KEY_POI_ALERT_VIBRATE", false);
                // Stored defaults give whenBelow 1 to indexes 1, 3 and 5 and -1 to all others.
                if ((i == 1) ||
                        (i == 3) ||
                        (i == 5)) {
                    editor.putInt("filter." + i + ".@string/KEY_POI_WHEN_BELOW", 1);
                } else {
                    editor.putInt("filter." + i + ".@string/KEY_POI_WHEN_BELOW", -1);
                }
            }
        }

        // Apply preferences 
        editor.apply();

        // SharedPreferences.apply updates the in-memory map at once, so these reads already see
        // the defaults just written; the getter fallback for whenBelow on indexes 1, 3 and 5 is 2,
        // so it only applies when the marker exists but that key is missing.
        for (int i = 0; i < allPOIFilters.length; i++) {
            allPOIFilters[i].setEnable(getSharedPreference().getBoolean("filter." + i + ".@string/KEY_POI_ENABLE", true));
            allPOIFilters[i].setAlertRange(getSharedPreference().getFloat("filter." + i + ".@string/KEY_POI_ALERT_RANGE", POI_TYPE_RANGE_DEFAULT_m[i]));
            allPOIFilters[i].setAlertRepeat(getSharedPreference().getInt("filter." + i + ".@string/KEY_POI_ALERT_REPEAT", 2));
            allPOIFilters[i].setAlertSound(getSharedPreference().getBoolean("filter." + i + ".@string/KEY_POI_ALERT_SOUND", true));
            allPOIFilters[i].setAlertVisual(getSharedPreference().getBoolean("filter." + i + ".@string/KEY_POI_ALERT_VISUAL", true));
            allPOIFilters[i].setAlertVibrate(getSharedPreference().getBoolean("filter." + i + ".@string/KEY_POI_ALERT_VIBRATE", false));
            if ((i == 1) ||
                    (i == 3) ||
                    (i == 5)) {
                allPOIFilters[i].setWhenBelow(getSharedPreference().getInt("filter." + i + ".@string/KEY_POI_WHEN_BELOW", 2));
            } else {
                allPOIFilters[i].setWhenBelow(getSharedPreference().getInt("filter." + i + ".@string/KEY_POI_WHEN_BELOW", -1));
            }
        }

        // Misc Settings
        isDynamicRange = getSharedPreference().getBoolean("KEY_DYNAMIC_RANGE", true);
        // Keys such as "@string/KEY_ALERT_VISUAL_ALL" are plain literal strings, not resource
        // lookups, so every read and write must use exactly the same text.
        alertAllVisual = getSharedPreference().getBoolean("@string/KEY_ALERT_VISUAL_ALL", true);
        alertAllVibrate = getSharedPreference().getBoolean("@string/KEY_ALERT_VIBRATE_ALL", false);
        // Recomputed here because the enable flags and ranges were just replaced from preferences.
        calculateMaxAlertRange();

        // Assigning both fields resets any earlier reduction of realDownloadRange to the stored
        // radius.
        realDownloadRange = downloadRange = getSharedPreference().getFloat("@string/KEY_DOWNLOAD_RANGE", (float) GeoUtils.metersToMiles(POI_DOWNLOAD_DEF_RADIUS_METERS));
        downloadMaxNr = getSharedPreference().getInt("@string/KEY_DOWNLOAD_MAX_NR", 100);

        // Read with the same false fallback as the in-memory default, so a fresh install keeps
        // Wi-Fi-only off.
        mUseWifiOnly = getSharedPreference().getBoolean("KEY_USE_ONLY_WIFI", false);

        //intialize pushTimeCustomStatus for each POI type
        for (int i = 0; i < pushTimeCustomStatus.length; i++) {
            // Types with no stored value default to true; the loop always covers all 20 slots,
            // independent of the filter count.
            pushTimeCustomStatus[i] = getSharedPreference().getBoolean("filter." + i + ".KEY_PUSH_TIME_CUSTOM_ENABLE", true);
        }
    }

    /**
     * Creates the filter objects and fills the three event arrays with new observers, four of them
     * for metric changes and 20 each for type enabling and push-time status.
     */
    private void initializePoiFilters() {
        allPOIFilters = new POIFilters[POI.POI_TYPE_IDS.length];

        for (int i = 0; i < POI.POI_TYPE_IDS.length; i++) {
            allPOIFilters[i] = new POIFilters();
        }

        for (int i = 0; i < alertingTypesEnableEvents.length; i++) {
            alertingTypesEnableEvents[i] = new ObservableEvent();
        }

        for (int i = 0; i < changedMetricsEvent.length; i++) {
            changedMetricsEvent[i] = new ObservableEvent();
        }

        for (int i = 0; i < changedPushCustomStatus.length; i++) {
            changedPushCustomStatus[i] = new ObservableEvent();
        }
    }

    /**
     * Not backed by preferences, so the value resets to true with each new instance.
     */
    public boolean arePoisClickable() {
        return arePoisClickable;
    }

    public void setPoisClickable(boolean areClickable) {
        arePoisClickable = areClickable;
    }

    public boolean isUseWifiOnly() {
        return mUseWifiOnly;
    }

    /**
     * Field first, then preference: readers use the field, so the asynchronous apply does not
     * delay the new value.
     */
    public void setUseWifiOnly(boolean useWifiOnly) {
        mUseWifiOnly = useWifiOnly;
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("KEY_USE_ONLY_WIFI", useWifiOnly).apply();
    }

    /**
     * Reads the cached filter; preferences are only consulted during initialize.
     */
    public boolean isPoiEnable(int poiIndex) {
        return allPOIFilters[poiIndex].isEnable();
    }

    public void setPoiEnable(boolean enable, int poiIndex) {
        allPOIFilters[poiIndex].setEnable(enable);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("filter." + poiIndex + ".@string/KEY_POI_ENABLE", enable);
        sph.apply();
    }

    public float getAlertRange(int poiIndex) {
        return allPOIFilters[poiIndex].getAlertRange();
    }

    /**
     * The maximum is recomputed right after the change so getMaxAlertRange reflects the new range
     * at once; the value is persisted afterwards.
     */
    public void setAlertRange(int poiIndex, float alertRange) {
        allPOIFilters[poiIndex].setAlertRange(alertRange);
        // calculate the max alert range
        calculateMaxAlertRange();
        SharedPreferences.Editor sph = getSHEditor();
        sph.putFloat("filter." + poiIndex + ".@string/KEY_POI_ALERT_RANGE", alertRange);
        sph.apply();
    }

    public int getAlertRepeat(int poiIndex) {
        return allPOIFilters[poiIndex].getAlertRepeat();
    }

    public void setAlertRepeat(int poiIndex, int repeat) {
        allPOIFilters[poiIndex].setAlertRepeat(repeat);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putInt("filter." + poiIndex + ".@string/KEY_POI_ALERT_REPEAT", repeat);
        sph.apply();
    }

    public int getWhenBelow(int poiIndex) {
        return allPOIFilters[poiIndex].getWhenBelow();
    }

    /**
     * whenBelow is stored per type index; the defaults used elsewhere are -1, 1 or 2, and the
     * value is passed through unchanged.
     */
    public void setWhenBelow(int poiIndex, int whenBelow) {
        allPOIFilters[poiIndex].setWhenBelow(whenBelow);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putInt("filter." + poiIndex + ".@string/KEY_POI_WHEN_BELOW", whenBelow);
        sph.apply();
    }

    public boolean isDynamicRange() {
        return isDynamicRange;
    }

    public void setDynamicRange(boolean dynamicRange) {
        isDynamicRange = dynamicRange;
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("KEY_DYNAMIC_RANGE", isDynamicRange).apply();

    }

    public boolean isAlertSound(int poiIndex) {
        return allPOIFilters[poiIndex].isAlertSound();
    }

    /**
     * Unlike the visual and vibrate flags, which are cached fields, this flag is read straight
     * from preferences on every call and has no in-memory copy.
     */
    public boolean isAlertAllSound() {
        return getSharedPreference().getBoolean("KEY_ALERT_SOUND_ALL", true);
    }

    public void setAlertAllSound(boolean alertSound) {
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("KEY_ALERT_SOUND_ALL", alertSound);
        sph.apply();
    }

    public void setAlertSound(boolean alertSound, int poiIndex) {
        allPOIFilters[poiIndex].setAlertSound(alertSound);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("filter." + poiIndex + ".@string/KEY_POI_ALERT_SOUND", alertSound);
        sph.apply();
    }

    public boolean isAlertVisual(int poiIndex) {
        return allPOIFilters[poiIndex].isAlertVisual();
    }

    public void setAlertVisual(boolean alertVisual, int poiIndex) {
        allPOIFilters[poiIndex].setAlertVisual(alertVisual);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("filter." + poiIndex + ".@string/KEY_POI_ALERT_VISUAL", alertVisual);
        sph.apply();
    }

    public boolean isAlertAllVibrate() {
        return alertAllVibrate;
    }

    public boolean isAlertAllVisual() {
        return alertAllVisual;
    }

    public void setAlertAllVisual(boolean alertVisual) {
        alertAllVisual = alertVisual;
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("@string/KEY_ALERT_VISUAL_ALL", alertAllVisual);
        sph.apply();
    }

    public boolean isAlertVibrate(int poiIndex) {
        return allPOIFilters[poiIndex].isAlertVibrate();
    }

    /**
     * Declared synchronized on the manager instance; the write itself follows the same
     * field-then-apply pattern as the other setters.
     */
    synchronized public void setAlertAllVibrate(boolean vibrate) {
        alertAllVibrate = vibrate;
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("@string/KEY_ALERT_VIBRATE_ALL", vibrate);
        sph.apply();
    }

    /**
     * Returns the same value as getAlertRepeat, the per-type repeat count.
     */
    public int getAlertCountByPOITypeIndex(int poiIndex) {
        return getAlertRepeat(poiIndex);
    }

    /**
     * poiType indexes the 20-entry range tables; isMetrics selects meters, otherwise feet, e.g.
     * index 13 gives 152 metric or 500 feet.
     */
    public int getAlertTypeRangeMin(int poiType, boolean isMetrics) {
        if (isMetrics) {
            return POI_TYPE_RANGE_MIN_m[poiType];
        }
        return POI_TYPE_RANGE_MIN[poiType];
    }

    /**
     * Same lookup for the upper bound, e.g. index 13 gives 1524 metric or 5000 feet, and index 8
     * gives 305 or 1000.
     */
    public int getAlertTypeRangeMax(int poiType, boolean isMetrics) {
        if (isMetrics) {
            return POI_TYPE_RANGE_MAX_m[poiType];
        }
        return POI_TYPE_RANGE_MAX[poiType];
    }

    public void setAlertVibrate(boolean alertVibrate, int poiIndex) {
        allPOIFilters[poiIndex].setAlertVibrate(alertVibrate);
        SharedPreferences.Editor sph = getSHEditor();
        sph.putBoolean("filter." + poiIndex + ".@string/KEY_POI_ALERT_VIBRATE", alertVibrate);
        sph.apply();
    }


    /**
     * An index at or past the array length, such as 20, returns false instead of throwing.
     */
    public boolean getPushTimeCustomStatusForIndex(int indexPos) {
        if (pushTimeCustomStatus.length > indexPos) {
            return pushTimeCustomStatus[indexPos];
        }
        return false;
    }

    /**
     * An index at or past the array length is ignored, and nothing is stored or persisted for it.
     */
    public void setPushTimeCustomStatusForIndex(boolean status, int indexPos) {
        if (pushTimeCustomStatus.length > indexPos) {
            pushTimeCustomStatus[indexPos] = status;
            SharedPreferences.Editor sph = getSHEditor();
            sph.putBoolean("filter." + indexPos + ".KEY_PUSH_TIME_CUSTOM_ENABLE", status);
            sph.apply();
        }
    }

    /**
     * Unlike calculateMaxAlertRange, this maximum includes every enabled type, indexes 13 and 14
     * as well; e.g. a download range of 1000 m and an enabled maximum of 914 m gives 86, while a
     * range of 900 m gives -14, which is raised to 30.
     */
    public double getDownloadRangeMinusAlertRange() {
        // Get the maximum alert range
        double maxRange = 0.0f;
        for (POIFilters filter : allPOIFilters) {
            if (filter.isEnable()) {
                double alertRange = filter.getAlertRange();
                if (maxRange < alertRange) {
                    maxRange = alertRange;
                }
            }
        }

        double downloadRange = getDownloadRangeInMeters() - maxRange;
        return downloadRange < DOWNLOAD_RANGE_MIN ? DOWNLOAD_RANGE_MIN : downloadRange;
    }

    /**
     * Only lowers realDownloadRange: with real 10 and a new range of 5 it becomes 5, but with a
     * new range of 15 it stays 10 until setRealDownloadRange or setDefaultRealDownloadRange resets
     * it.
     */
    public void setDownloadRangeInMiles(float range) {
        downloadRange = range;
        // If realDownloadRange is bigger than downloadRange
        if (realDownloadRange > downloadRange) {
            realDownloadRange = downloadRange;
        }

        SharedPreferences.Editor sph = getSHEditor();
        sph.putFloat("@string/KEY_DOWNLOAD_RANGE", range);
        sph.apply();
    }

    /**
     * @return Download Range (miles)
     */
    public float getDownloadRangeInMiles() {
        return downloadRange;
    }

    /**
     * @return download range (meters)
     */
    public float getDownloadRangeInMeters() {
        // The stored value is miles; this converts on each call through GeoUtils.
        return (float) GeoUtils.milesToMeters(downloadRange);
    }

    /**
     * Starts from the full radius; only when the response holds exactly downloadMaxNr POIs is the
     * distance to the given POI used, and only if it is smaller. This needs a last known location,
     * because the distance helper dereferences it.
     */
    public void setRealDownloadRange(POI poi, int nrPOIs) {
        realDownloadRange = downloadRange;
        // If POIsNo received from server is greater than  number of POI user wants to receive
        // Already received list - It will be ordered by distance
        if (nrPOIs == getDownloadMaxNr()) {
            Location lastLocation = getLastKnownLocation();
            float distance = getDistanceBetweenLocationAndPOI(lastLocation, poi);
            if (distance < realDownloadRange) {
                realDownloadRange = distance;
            }
        }
    }

    public void setDefaultRealDownloadRange() {
        realDownloadRange = downloadRange;
    }

    /**
     * Delegates to the application configuration; the result may be passed straight to
     * getDistanceBetweenLocationAndPOI.
     */
    public Location getLastKnownLocation() {
        return LorneZoApp.getConfiguration().getLastKnownLocation();
    }

    public ArrayList<POI> getPOIList() {
        return mPOIList;
    }

    /**
     * Stores the caller's list itself, so later changes by the caller are seen here and by
     * savePOIList.
     */
    public void setPOIList(ArrayList<POI> poiList) {
        this.mPOIList = poiList;
    }

    // Collect the POIs that are not reminders
    public void savePOIList(SharedPreferences.Editor editor) {
        // Reminders are skipped because they are persisted separately as JSON under
        // "reminder_pois"; the copy is taken under the list's lock and saved after the lock is
        // released.
        ArrayList<POI> savedPois = new ArrayList<>();
        synchronized (mPOIList) {
            for (POI currentPOI : mPOIList) {
                if (!currentPOI.isReminder()) {
                    savedPois.add(currentPOI);
                }
            }
        }

        // Save POIs without reminders
        int index = 0;
        int poiCount = savedPois.size();

        // The count is written first; entries left from a longer earlier save remain in
        // preferences, but loadPOIList reads only up to this count.
        editor.putInt(KEY_NUM_POI, poiCount);

        for (index = 0; index < poiCount; index++) {
            savedPois.get(index).save(editor, KEY_POI, index);
        }

        editor.apply();
    }


    /**
     * A missing or zero count yields an empty list, so mPOIList is never null after this call.
     */
    public void loadPOIList() {
        Log.d("PA", "loadPOIList");

        int poiCount = getSharedPreference().getInt(KEY_NUM_POI, 0);
        ArrayList<POI> pois = new ArrayList<>();
        for (int index = 0; index < poiCount; index++) {
            POI poi = new POI(getSharedPreference(), KEY_POI, index);
            pois.add(poi);
        }

        mPOIList = pois;
    }


    /**
     * Delegates to GeoUtils.distance with both coordinates; a null location throws
     * NullPointerException.
     */
    private float getDistanceBetweenLocationAndPOI(Location lastLocation, POI poi) {
        return (float) GeoUtils.distance(lastLocation.getLatitude(), lastLocation.getLongitude(),
                poi.getLatitude(), poi.getLongitude());
    }

    public ArrayList<POI> getReportedList() {
        return reportedList;
    }

    public void saveReportedPOIList(SharedPreferences.Editor editor) {
        int index = 0;
        ArrayList<POI> savedPois = null;
        int poiCount = 0;

        // The lock only guards taking the reference; savedPois is the same list, and the loop
        // below iterates it after the lock is released.
        synchronized (reportedList) {
            savedPois = reportedList;
        }

        poiCount = savedPois.size();
        editor.putInt(KEY_NUM_POI_REPORT, poiCount);

        for (index = 0; index < poiCount; index++) {
            POI poi = savedPois.get(index);
            poi.save(editor, KEY_POI_REPORT, index);
        }

        editor.apply();
    }

    /**
     * Same rebuild pattern as loadPOIList, under the report prefix; a missing count gives an empty
     * list.
     */
    public void loadReportedPOIList() {
        Log.d("PA", "loadReportedPOIList");
        int poiCount = getSharedPreference().getInt(KEY_NUM_POI_REPORT, 0);
        ArrayList<POI> pois = new ArrayList<>();
        for (int index = 0; index < poiCount; index++) {
            POI poi = new POI(getSharedPreference(), KEY_POI_REPORT, index);
            pois.add(poi);
        }

        reportedList = pois;
    }

    /**
     * Removes each indexed entry through POI.clearPreference, resets the count to 0 and starts a
     * new list; a null list is tolerated.
     */
    public void clearReportedList() {
        SharedPreferences.Editor editor = getSHEditor();
        // Clear the list of existing alerts
        if (reportedList != null) {
            for (int index = 0; index < reportedList.size(); index++) {
                POI poi = reportedList.get(index);
                poi.clearPreference(editor, KEY_POI_REPORT, index);
            }
        }

        if (reportedList != null) {
            reportedList.clear();
        }

        editor.putInt(KEY_NUM_POI_REPORT, 0);
        editor.apply();
        // A new object replaces the list, so a list obtained earlier from getReportedList is the
        // old one, now emptied.
        reportedList = new ArrayList<>();
    }

    /**
     * With the key gone, loadReminderPoisFromPrefs reads its "" default and returns an empty list.
     */
    public void clearReminders() {
        getSHEditor().remove("reminder_pois").apply();
    }

    /**
     * Same save pattern as saveReportedPOIList, using the delete prefix and count key.
     */
    public void saveDeletedPOIList(SharedPreferences.Editor editor) {

        int index = 0;
        ArrayList<POI> savedPois = null;
        int poiCount = 0;

        synchronized (deletedList) {
            savedPois = deletedList;
        }

        poiCount = savedPois.size();
        editor.putInt(KEY_NUM_POI_DELETE, poiCount);

        for (index = 0; index < poiCount; index++) {
            POI poi = savedPois.get(index);
            poi.save(editor, KEY_POI_DELETE, index);
        }

        editor.apply();
    }


    public void loadDeletedPOIList() {
        Log.d("PA", "loadDeletedPOIList");
        int poiCount = getSharedPreference().getInt(KEY_NUM_POI_DELETE, 0);
        ArrayList<POI> pois = new ArrayList<>();
        for (int index = 0; index < poiCount; index++) {
            POI poi = new POI(getSharedPreference(), KEY_POI_DELETE, index);
            pois.add(poi);
        }

        deletedList = pois;
    }

    public ArrayList<POI> getDeletedList() {
        return deletedList;
    }

    public void clearExistingPOIs() {
        mPOIList.clear();
    }

    /**
     * Unlike clearReportedList, the old list is not emptied in place, so a list obtained earlier
     * from getDeletedList still holds its entries.
     */
    public void clearDeletedPOIsList() {
        SharedPreferences.Editor editor = getSHEditor();
        // Clear the list of existing alerts
        if (deletedList != null) {
            for (int index = 0; index < deletedList.size(); index++) {
                POI poi = deletedList.get(index);
                poi.clearPreference(editor, KEY_POI_DELETE, index);
            }
        }

        editor.putInt(KEY_NUM_POI_DELETE, 0);
        editor.apply();
        deletedList = new ArrayList<>();
    }

    /**
     * The new id is the last stored reminder's id plus one, or 1 for an empty list; it follows
     * list order, e.g. ids 1, 5, 2 give 3.
     */
    public void addReminderPOIToPrefs(POIReminder poiReminder) {
        ArrayList<POIReminder> pois = loadReminderPoisFromPrefs();

        long idPrefs = 1;
        if (pois.size() > 0) {
            int idIndex = pois.size() - 1;
            idPrefs = pois.get(idIndex).getIdPrefs() + 1;
        }
        poiReminder.setIdPrefs(idPrefs);
        pois.add(poiReminder);
        saveReminderPOIsToPrefs(pois);
    }

    /**
     * Matching is by idPrefs only; the first stored match and the first matching reminder in
     * mPOIList are removed, and the stored list is rewritten even when nothing matched.
     */
    public void removeReminderPOIFromPrefs(POIReminder reminderPOIToRemove) {
        ArrayList<POIReminder> pois = loadReminderPoisFromPrefs();
        long idToRemove = reminderPOIToRemove.getIdPrefs();

        POIReminder poiToRemove = null;
        for (POIReminder poi : pois) {
            if (poi.getIdPrefs() == idToRemove) {
                poiToRemove = poi;
                break;
            }
        }

        if (poiToRemove != null) {
            pois.remove(poiToRemove);
        }

        if (!Utils.isListEmpty(mPOIList)) {
            POI poiToRemoveFromAll = null;
            // Check if the POI also exists in allPOIs list
            // Remove it from all lists
            for (POI poi : mPOIList) {
                if (poi.isReminder() && ((POIReminder) poi).getIdPrefs() == reminderPOIToRemove.getIdPrefs()) {
                    poiToRemoveFromAll = poi;
                    break;
                }
            }

            if (poiToRemoveFromAll != null) {
                mPOIList.remove(poiToRemoveFromAll);
            }
        }

        saveReminderPOIsToPrefs(pois);
    }

    /**
     * Gson serializes null as the text "null", which loadReminderPoisFromPrefs parses back to null
     * and then replaces with an empty list.
     */
    public void removeReminderPOIsFromPrefs() {
        SharedPreferences.Editor editor = getSHEditor();
        String reminders_empty = new Gson().toJson(null);
        editor.putString("reminder_pois", reminders_empty);
        editor.apply();
    }

    /**
     * Serializes the whole list and overwrites any previous value under the same key.
     */
    public void saveReminderPOIsToPrefs(ArrayList<POIReminder> pois) {
        SharedPreferences.Editor editor = getSHEditor();
        String reminders_serialized = new Gson().toJson(pois);
        editor.putString("reminder_pois", reminders_serialized);
        editor.apply();
    }

    /**
     * Two cases yield an empty list: a missing or empty string, and JSON that parses to null. The
     * TypeToken keeps the POIReminder element type, which erasure would otherwise lose.
     */
    public ArrayList<POIReminder> loadReminderPoisFromPrefs() {
        String remindersSerialized = getSharedPreference().getString("reminder_pois", "");
        if (remindersSerialized.length() == 0) {
            return new ArrayList<POIReminder>();
        }

        TypeToken<ArrayList<POIReminder>> token = new TypeToken<ArrayList<POIReminder>>() {
        };
        Type type = token.getType();
        ArrayList<POIReminder> reminders = new Gson().fromJson(remindersSerialized, type);
        if (reminders == null) {
            reminders = new ArrayList<POIReminder>();
        }
        Log.d("PA", "ReminderPOIs size: " + reminders.size());

        return reminders;
    }

    /**
     * Validity is judged at call time, so the same stored reminders can give different results
     * hour by hour.
     */
    public ArrayList<POIReminder> getValidReminderPois() {
        ArrayList<POIReminder> pois = loadReminderPoisFromPrefs();
        ArrayList<POIReminder> validPOIs = new ArrayList<POIReminder>();

        for (POIReminder poi : pois) {
            if (isReminderPOIValid(poi)) {
                validPOIs.add(poi);
            }
        }

        Log.d("PA", "Valid ReminderPOIs size: " + validPOIs.size());
        return validPOIs;
    }

    /**
     * Each expired reminder goes through removeReminderPOIFromPrefs, which reloads and rewrites
     * the stored list and also drops it from mPOIList.
     */
    public void dumpExpiredReminders() {
        ArrayList<POIReminder> pois = loadReminderPoisFromPrefs();
        ArrayList<POIReminder> invalidPOIs = new ArrayList<POIReminder>();
        Calendar now;
        Calendar endHour;

        for (POIReminder poi : pois) {
            now = Calendar.getInstance(Locale.getDefault());
            endHour = Calendar.getInstance(Locale.getDefault());

            // The end time is 23:59 of the reminder's end date, as in isReminderPOIValid.
            endHour.setTimeInMillis(poi.getEndDate());
            endHour.set(Calendar.HOUR_OF_DAY, 23);
            endHour.set(Calendar.MINUTE, 59);
            if (endHour.getTimeInMillis() < now.getTimeInMillis()) {
                invalidPOIs.add(poi);
            }
        }

        // Remove invalid POIs from preferences
        for (POIReminder poi : invalidPOIs) {
            removeReminderPOIFromPrefs(poi);
        }

        Utils.logD("[POI Manager] Dumping expired pois. Total: " + invalidPOIs.size());
    }

    /**
     * Three checks in order: the end date has not passed, the current hour lies in the
     * start-plus-duration window, and for repeating reminders today is one of the selected
     * weekdays.
     */
    private boolean isReminderPOIValid(POIReminder poi) {
        boolean isValid = false;
        Calendar now = Calendar.getInstance(Locale.getDefault());
        Calendar endDate = Calendar.getInstance(Locale.getDefault());
        Calendar startTime = Calendar.getInstance(Locale.getDefault());
        Calendar endHour = null;

        // Only the hour of day of this value is used in the window check below.
        startTime.setTimeInMillis(poi.getStartHour());
        endDate.setTimeInMillis(poi.getEndDate());

        // We set the hour of endDate to 23:59
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss", Locale.getDefault());
        Utils.logD("date Now: " + df.format(now.getTime()));
        Utils.logD("date Start time: " + df.format(startTime.getTime()));
        Utils.logD("date End time: " + df.format(endDate.getTime()));

        // Check if date is before the end date
        if (endDate.getTimeInMillis() >= now.getTimeInMillis()) {
            isValid = true;
        } else {
            Utils.logD("The reminder is expired");
            isValid = false;
        }

        if (isValid) {
            // check if time is between interval
            endHour = Calendar.getInstance(Locale.getDefault());
            endHour.setTime(startTime.getTime());
            // Adding the duration to HOUR_OF_DAY lets Calendar roll past midnight, e.g. a start at
            // 22 plus a duration of 3 gives hour 1 on the next day, an end hour smaller than the
            // start.
            endHour.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY) + poi.getDuration());

            Utils.logD("date End hour: " + df.format(endHour.getTime()));
            int hourNow = now.get(Calendar.HOUR_OF_DAY);
            int hourStart = startTime.get(Calendar.HOUR_OF_DAY);
            // An end hour of 0 becomes 24, so a window ending at midnight, e.g. start 20 with
            // duration 4, uses the non-wrapping branch and accepts hours 20 to 23.
            int hourEnd = (endHour.get(Calendar.HOUR_OF_DAY) == 0) ? 24 : endHour.get(Calendar.HOUR_OF_DAY);

            // Whole hours are compared inclusively, so the whole end hour counts as valid, e.g. a
            // window from 18 to 20 accepts any time up to 20:59, and one from 22 to 1 any time
            // from 22:00 to 1:59.
            if ((hourEnd < hourStart)
                    ? (hourNow >= hourStart) || (hourNow <= hourEnd)
                    : (hourNow >= hourStart) && (hourNow <= hourEnd)) {
                Utils.logD("Valid hour interval");
                isValid = true;
            } else {
                Utils.logD("Invalid time interval");
                isValid = false;
            }

            // if reminder is not one-shot, we need to check if reminder applies today
            if (isValid && (poi.getType() != POIReminder.TYPE_ONE_TIME_ALERT)) {
                boolean monday = poi.getDays()[0];
                boolean tuesday = poi.getDays()[1];
                boolean wednesday = poi.getDays()[2];
                boolean thursday = poi.getDays()[3];
                boolean friday = poi.getDays()[4];
                boolean saturday = poi.getDays()[5];
                boolean sunday = poi.getDays()[6];

                int today = now.get(Calendar.DAY_OF_WEEK);
                if ((today == Calendar.MONDAY) && monday) {
                    isValid = true;
                } else if ((today == Calendar.TUESDAY) && tuesday) {
                    isValid = true;
                } else if ((today == Calendar.WEDNESDAY) && wednesday) {
                    isValid = true;
                } else if ((today == Calendar.THURSDAY) && thursday) {
                    isValid = true;
                } else if ((today == Calendar.FRIDAY) && friday) {
                    isValid = true;
                } else if ((today == Calendar.SATURDAY) && saturday) {
                    isValid = true;
                } else if ((today == Calendar.SUNDAY) && sunday) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        }

        return isValid;
    }


    /**
     * Builds a new list without changing the inputs, in this order: current POIs, reminders not
     * already present by idPrefs, downloaded POIs not already present by equals, removal of
     * deleted POIs, then alerted POIs not present. Because alerted POIs are added last, one that
     * is also in deletedList ends up in the result. Only poiReminders must not be null.
     */
    synchronized public ArrayList<POI> mergePOIs(ArrayList<POI> allPOIs, ArrayList<POI> downloadedList,
                                                 ArrayList<POI> deletedList, ArrayList<POI> alertedList,
                                                 ArrayList<POIReminder> poiReminders) {
        ArrayList<POI> newList = new ArrayList<POI>();

        if (!Utils.isListEmpty(allPOIs)) {
            // fill newList with current POIs in 'allPOIs' list
            newList.addAll(allPOIs);
        }

        // Add the POI reminders
        // Do not insert duplicates if reminder with same id already exists
        for (POIReminder poiReminder : poiReminders) {
            // Reminders are compared by idPrefs rather than equals.
            if (!isReminderPOIExistsInArray(newList, poiReminder)) {
                newList.add(poiReminder);
            }
        }

        if (!Utils.isListEmpty(downloadedList)) {
            for (POI downlPOI : downloadedList) {
                if (newList.contains(downlPOI) == false) {
                    newList.add(downlPOI);
                }
            }
        }

        if (!Utils.isListEmpty(deletedList)) {
            for (POI deletedPOI : deletedList) {
                // List.remove(Object) removes only the first equal element, so a duplicate that
                // came from allPOIs stays in the list.
                if (newList.contains(deletedPOI) == true) {
                    newList.remove(deletedPOI);
                }
            }
        }

        if (!Utils.isListEmpty(alertedList)) {
            for (POI alertedPOI : alertedList) {
                if (newList.contains(alertedPOI) == false) {
                    newList.add(alertedPOI);
                }
            }
        }

        return newList;
    }

    // Check if POI Reminder already exists in POI array
    private boolean isReminderPOIExistsInArray(List<POI> allPOIs, POIReminder reminder) {
        boolean isInList = false;

        for (POI poi : allPOIs) {
            if (poi.isReminder()) {
                if (((POIReminder) poi).getIdPrefs() == reminder.getIdPrefs()) {
                    isInList = true;
                    break;
                }
            }
        }

        return isInList;
    }


    // get the maximum no. of POIs downloaded from the server
    public int getDownloadMaxNr() {
        return downloadMaxNr;
    }

    /**
     * Persisted at once; setRealDownloadRange compares response sizes against the new cap on its
     * next call.
     */
    public void setDownloadMaxNr(int maxNr) {
        this.downloadMaxNr = maxNr;
        SharedPreferences.Editor sph = getSHEditor();
        sph.putInt("@string/KEY_DOWNLOAD_MAX_NR", maxNr);
        sph.apply();
    }

    /**
     * Reminders are matched on idPrefs and other POIs on getID; the first match in list order is
     * returned, or null when there is none.
     */
    public POI getPOIWithId(long idToSearch) {
        for (POI poi : mPOIList) {
            if (poi.isReminder()) {
                if (((POIReminder) poi).getIdPrefs() == idToSearch) {
                    return poi;
                }
            } else if (poi.getID() == idToSearch) {
                return poi;
            }
        }

        return null;
    }

    /**
     * reportedList is searched before mPOIList, and both use getID, reminders included; null when
     * nothing matches.
     */
    public POI getPOIWithIdFromAllList(int idToSearch) {
        for (POI poi : reportedList) {
            if (poi.getID() == idToSearch) {
                return poi;
            }
        }

        for (POI poi : mPOIList) {
            if (poi.getID() == idToSearch) {
                return poi;
            }
        }

        return null;
    }

    // Largest alert range among enabled POI types, reminder types 13 and 14 excluded
    private void calculateMaxAlertRange() {
        float maxRange = 0.0f;

        // With the defaults every type is enabled and indexes 13 and 14 (914) are skipped, so the
        // result is 274; when all counted types are disabled it is 0.
        for (int index = 0; index < POI.NUM_POI_TYPES; index++) {
            if ((index != 13) && (index != 14)) {
                if (allPOIFilters[index].isEnable()) {
                    maxRange = Math.max(maxRange, allPOIFilters[index].getAlertRange());
                }
            }
        }

        maxAlertRange = maxRange;
        Log.d("PA", "calculateMaxAlertRange: " + maxAlertRange);
    }

    public float getMaxAlertRange() {
        return maxAlertRange;
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreference;
    }

    /**
     * edit() returns a new editor on each call, so every change needs apply on the same editor
     * that made it.
     */
    private SharedPreferences.Editor getSHEditor() {
        return mSharedPreference.edit();
    }

}
