/*
 * Draws points on a GoogleMap as composite pin bitmaps and remembers which marker belongs to which
 * point. loadMarkers must run first, because it prebuilds the color-by-type icon grid that
 * getIconForPOI reads. replacePOIs clears the map, gives its copy of the list to POIManager and
 * adds one marker per point, keyed by id in mMarkers. getPOIbyMarker and animatePOIMarker later
 * search that map. animatePOIMarker bounces a marker and starts a repeating pulse on an alert
 * view, and only the latest pulse is kept in mAlertAnimation.
 */
package com.lornezo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lornezo.utils.Constants;
import com.lornezo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class POIMarkerManager {

    /**
     * Rotation given to every new marker; nothing in this class changes it from 0.
     */
    private float degree = 0.f;
    private float scale;
    /**
     * Maps each key (the POI id, or the pref id for reminders) to its marker; addMarkersToMap
     * rebuilds it on every call.
     */
    private HashMap<Long, Marker> mMarkers;
    private android.animation.AnimatorSet mAlertAnimation;
    /**
     * Indexed by [color index][type index] and filled by loadMarkers; null before loading and
     * after unloadMarkers.
     */
    private BitmapDescriptor[][] markers;
    private ArrayList<POI> mPOIs = new ArrayList<POI>();

    /*
    *   singleton
    */
    private static POIMarkerManager mInstance;
    private POIMarkerManager(){}

    /**
     * Creates the instance lazily on first use, without any locking.
     */
    public static POIMarkerManager getInstance(){
        if(mInstance == null){
            mInstance = new POIMarkerManager();
        }
        return mInstance;
    }

    public void loadMarkers(Context context) {
        // Each pin_<color> drawable is decoded once, then ic_<typeIndex+1> is drawn on it for
        // every type, so index 0 (Speed Trap, id 5) uses ic_1.
        markers = new BitmapDescriptor[POI.NUM_COLORS][POI.NUM_POI_TYPES];
        for (int iCol = 0; iCol < POI.NUM_COLORS; iCol++) {
            int pinResId = context.getResources().getIdentifier("pin_" + POI.COLORS[iCol],
                    "drawable", "com.lornezo");
            Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), pinResId);

            for (int i = 0; i < POI.NUM_POI_TYPES; i++) {
                // If the pin does not decode, that whole row stays null, and getIconForPOI logs
                // it.
                if (srcBmp != null) {
                    try {
                        int iconResId = context.getResources().getIdentifier("ic_" + (i + 1),
                                "drawable",
                                "com.lornezo"
                        );
                        Bitmap icBmp = BitmapFactory.decodeResource(context.getResources(), iconResId);

                        // draw the type icon on top of the colored pin
                        if (srcBmp != null && icBmp != null) {
                            Bitmap destBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), srcBmp.getConfig());
                            Canvas c = new Canvas(destBmp);
                            Matrix dstMtx = new Matrix();
                            c.drawBitmap(srcBmp, dstMtx, null);
                            // Centers the icon horizontally and places it a quarter of the spare
                            // height from the top: a 60x80 pin with a 30x30 icon gives x 15 and y
                            // 12.
                            int x = (srcBmp.getWidth() - icBmp.getWidth()) / 2;
                            int y = (srcBmp.getHeight() - icBmp.getHeight()) / 4;
                            c.drawBitmap(icBmp, x, y, null);

                            markers[iCol][i] = BitmapDescriptorFactory.fromBitmap(destBmp);
                        }
                    } catch (Exception ex) {
                        Log.e("PA: POIOverlay", "loadMarkers()", ex);
                    }
                }
            }

        }
    }

    public void unloadMarkers() {
        // Drops the grid references, after which getIconForPOI returns null until loadMarkers runs
        // again.
        if (markers != null) {
            for (int iCol = 0; iCol < POI.NUM_COLORS; iCol++) {
                for (int i = 0; i < POI.NUM_POI_TYPES; i++) {
                    markers[iCol] = null;
                }
            }
            markers = null;
        }
    }


    public void replacePOIs(GoogleMap map, ArrayList<POI> pois) {
        // Removes every marker from the map, so the old mMarkers entries point at removed markers
        // until addMarkersToMap rebuilds the map.
        map.clear();
        mPOIs = new ArrayList<POI>(pois.size());
        mPOIs.addAll(pois);
        // getPOIbyMarker resolves keys through POIManager.getPOIWithId, so POIManager needs this
        // list.
        POIManager.getInstance().setPOIList(mPOIs);
        addMarkersToMap(map);
    }

    /**
     * Retorna o POI dado um marker
     * @param marker
     * @return POI
     */
    public POI getPOIbyMarker(Marker marker) {
        // Linear scan that compares Marker.getId strings; the matching key, either a POI id or a
        // reminder pref id, is passed to POIManager.getPOIWithId.
        if (mMarkers == null || mMarkers.size() == 0) {
            return null;
        }

        for (Map.Entry<Long, Marker> entry : mMarkers.entrySet()) {
            long id = entry.getKey();
            Marker m = entry.getValue();
            Utils.logD("[MAP] Checking pois: " + m.getId() + ", --> " + marker.getId());
            if (m.getId().equals(marker.getId())) {
                Utils.logD("[MAP] Marker found: " + id);
                return (POIManager.getInstance().getPOIWithId(id));
            }
        }
        Utils.logD("[MAP] POI inexistent");
        return (null);
    }

    /**
     * Adiciona os markers para uma lista de pois no mapa
     * @param map
     */
    public void addMarkersToMap(GoogleMap map) {

        Utils.logI("[MAP] Total poi size: " + mPOIs.size());
        // The map is replaced even when the list is empty, which drops lookups for earlier
        // markers.
        mMarkers = new HashMap<Long, Marker>();
        if (Utils.isListEmpty(mPOIs)) {
            return;
        }

        for (POI poi : mPOIs) {

            Marker m = map.addMarker(new MarkerOptions()
                            .draggable(false)
                            .position(poi.getPosition())
                            .rotation(degree)
                            .icon(getIconForPOI(poi))
            );

            // A key of -1 still puts a marker on the map but adds no entry, so that marker cannot
            // be looked up or bounced; a repeated key replaces the earlier marker in the map.
            long id = -1;
            if (poi.isReminder()) {
                POIReminder reminder = (POIReminder) poi;
                id = reminder.getIdPrefs();
            } else {
                id = poi.getID();
            }

            if (id == -1) {
                Utils.logE("[POI Manager] Could not save POI !");
            } else {
                mMarkers.put(id, m);
            }
        }
    }


    // bounces POI marker
    public void animatePOIMarker(POI poi, final View markerView) {

        if (mMarkers == null || mMarkers.size() == 0) {
            return;
        }

        Marker markerToBounce = null;
        // Reminders are looked up under their pref id, as addMarkersToMap stores them.
        long id = poi.isReminder() ? ((POIReminder) poi).getIdPrefs() : poi.getID();
        for (Map.Entry<Long, Marker> entry : mMarkers.entrySet()) {
            if (entry.getKey() == id) {
                markerToBounce = entry.getValue();
                break;
            }
        }
        if (markerToBounce == null) {
            return;
        }

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();
        final Marker _marker = markerToBounce;
        final long duration = 250;
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;

                // Stops after 19 periods of 250 ms, which is 4750 ms in total.
                if (elapsed > 19 * duration) {
                    return;
                }

                // Inputs above 1 keep this interpolator cycling, so t swings between 0 and 1 every
                // 500 ms. At 0 ms v is 1 and the anchor is 2, lifting the marker by its own
                // height; at 250 ms v is 0 and the marker rests; at 500 ms it lifts again.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float v = Math.max(1 - t, 0);

                _marker.setAnchor(0.5f, 1.f + v);
                // Reposts with no delay, so a frame runs on each pass of the message queue until
                // the time check ends the loop.
                handler.postDelayed(this, 0);
            }
        });

        // Reached only when a marker was found; a point without a marker returns earlier and
        // starts no pulse.
        startAlertDialogAnimation(markerView);
    }

    // performs alert dialog animation
    public void startAlertDialogAnimation(final View view) {
        // The set repeats forever; startAlertDialogAnimationNormal cancels the one before it.
        startAlertDialogAnimationNormal(view);
    }

    // uses the nineoldandroids animators
    public void startAlertDialogAnimationGingerbread(final View view) {
        // Pulses alpha and scale between 1 and 0.9, reversing every 250 ms without end; the
        // started set is not kept in any field.
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "alpha", 1.f, 0.9f);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.setDuration(250);

        ObjectAnimator b = ObjectAnimator.ofFloat(view, "scaleX", 1.f, 0.9f);
        b.setRepeatCount(ObjectAnimator.INFINITE);
        b.setRepeatMode(ObjectAnimator.REVERSE);
        b.setDuration(250);

        ObjectAnimator c = ObjectAnimator.ofFloat(view, "scaleY", 1.f, 0.9f);
        c.setRepeatCount(ObjectAnimator.INFINITE);
        c.setRepeatMode(ObjectAnimator.REVERSE);
        c.setDuration(250);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(a, b, c);
        set.setDuration(250);
        set.start();
    }

    // uses the platform animators
    public void startAlertDialogAnimationNormal(final View view) {
        android.animation.ObjectAnimator a = android.animation.ObjectAnimator.ofFloat(view, "alpha", 1.f, 0.9f);
        a.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        a.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        a.setDuration(250);

        android.animation.ObjectAnimator b = android.animation.ObjectAnimator.ofFloat(view, "scaleX", 1.f, 0.9f);
        b.setRepeatCount(ObjectAnimator.INFINITE);
        b.setRepeatMode(ObjectAnimator.REVERSE);
        b.setDuration(250);

        android.animation.ObjectAnimator c = android.animation.ObjectAnimator.ofFloat(view, "scaleY", 1.f, 0.9f);
        c.setRepeatCount(ObjectAnimator.INFINITE);
        c.setRepeatMode(ObjectAnimator.REVERSE);
        c.setDuration(250);

        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        set.playTogether(a, b, c);
        // The duration set on the whole set also applies to each child.
        set.setDuration(250);
        // Cancels the previous pulse, even one running on another view, so only one runs at a
        // time.
        if (mAlertAnimation != null) {
            mAlertAnimation.cancel();
        }
        mAlertAnimation = set;
        set.start();
    }

    public Bitmap getReportIconBitmapForPOI(Context context, POI poi){
        return getReportIconBitmapForPOI(context, poi.getPOITypeEnum());
    }

    /**
     * Generates and return the Bitmap for the Report type
     * @param type
     * @return Bitmap
     */
    public Bitmap getReportIconBitmapForPOI(Context context, Constants.POIType type) {
        // The icon number is the enum ordinal plus one, so the first constant uses ic_1, and the
        // pin is always pin_green; type must be non-null, which means the POI overload needs a
        // point that matches some POIType.
        int poiType = type.ordinal() + 1;

        int pinResId = context.getResources().getIdentifier("pin_green",
                "drawable", "com.lornezo");
        int iconResId = context.getResources().getIdentifier("ic_" + (poiType),
                "drawable", "com.lornezo");
        Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), pinResId);
        Bitmap icBmp = BitmapFactory.decodeResource(context.getResources(), iconResId);

        // Uses the same composition as loadMarkers, but builds a fresh bitmap on every call
        // instead of reading the grid.
        Bitmap destBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), srcBmp.getConfig());
        Canvas c = new Canvas(destBmp);
        Matrix dstMtx = new Matrix();
        c.drawBitmap(srcBmp, dstMtx, null);
        int x = (srcBmp.getWidth() - icBmp.getWidth()) / 2;
        int y = (srcBmp.getHeight() - icBmp.getHeight()) / 4;
        c.drawBitmap(icBmp, x, y, null);
        return destBmp;
    }

    private BitmapDescriptor getIconForPOI(POI poi) {

        try {
            int col = poi.getColor();
            int typ = poi.getPOITypeIndex();
            // Logs when the color or type index falls outside the grid or the cell is empty. An
            // out-of-range index then throws on the next line and is caught, as is a null grid, so
            // each of these cases returns null.
            if (col < 0 || col >= markers.length || typ < 0 || typ >= markers[col].length
                    || markers[col][typ] == null) {
                Log.e("ERROR!", "MARKER IS NULL!!!!!!!! " + col + " " + typ);
            }
            return markers[col][typ];
        } catch (Exception e) {
            Log.e("ERROR!", "MARKER IS NULL (POI)!!!!!!!!!!!!!");
        }

        return null;
    }

}
