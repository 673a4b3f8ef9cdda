/*
 * Drives the main map screen from start to finish under Robolectric. Each test reaches the map the
 * way a user does, through login and the subscriptions screen, with AppHost.SERVER answering the
 * requests and the shadow LocationManager supplying GPS fixes. The test then checks what the
 * screen shows and which requests, matched by path prefix such as "poi/search", reached the
 * server. setUp resets the server and marks the terms accepted before every test, and leave closes
 * every started screen afterwards. PushTest and SettingsTest reuse the static helpers mapScreen,
 * fix, location and googleMap.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lornezo.model.GeoLatLng;
import com.lornezo.model.TrafficCameraManager;
import com.lornezo.threads.AlertThread;
import com.lornezo.threads.SearchPOIThread;
import com.lornezo.threads.TrafficCameraListThread;
import com.lornezo.threads.TrafficCameraThread;
import com.lornezo.utils.GeoUtils;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lornezo.activities.ActivityMain;
import com.lornezo.model.POIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main map against the map, server and GPS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void setUp() throws Exception {
        // The reset comes before any screen opens, so every request list a test reads holds only
        // that test's own calls.
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
    }

    @After
    public void leave() {
        AppHost.closeAll();
    }

    /** The host's part: Maps and Play services installed, location granted, GPS on. */
    static void deviceWithMaps() {
        // Both packages have to be present before the map opens;
        // withoutMapsTheScreenOffersTheStoreAndCloses installs only the second one to get the
        // store offer.
        for (String name : new String[]{"com.google.android.apps.maps", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each fix is followed by 300 ms of idle time, so the location callbacks and the work they
     * post have run before the caller makes its checks.
     */
    static void fix(double lat, double lng, float speed, float bearing) {
        shadowOf(locationManager()).simulateLocation(location(lat, lng, speed, bearing));
        AppHost.idle(300);
    }

    /**
     * The accuracy is fixed at 5 m, and the time and elapsed-realtime stamps come from the current
     * clocks, so each fix is stamped with the moment it is built.
     */
    static Location location(double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Logs in with a valid plan and presses Start app, as the user does. */
    static Activity mapScreen(boolean emailVerified) {
        deviceWithMaps();
        return openMap(emailVerified);
    }

    /**
     * The account gets plan 3, set at the current time, before the subscriptions screen opens.
     * Start app then starts the map, which is taken from the queue of started intents and given a
     * second of idle time to show its first dialogs.
     */
    static Activity openMap(boolean emailVerified) {
        AppHost.SERVER.addUser("driver@example.com", "secret", emailVerified);
        AppHost.SERVER.setPlan("driver@example.com", 3, System.currentTimeMillis());
        Activity subscriptions = SubscriptionsTest.subscriptionsScreen(-1, 0);
        subscriptions.findViewById(R.id.btn_startApp).performClick();
        Activity map = AppHost.start(AppHost.nextStarted());
        AppHost.idle(1000);
        return map;
    }

    @Test
    public void unverifiedAccountGetsDialogWhoseResendSendsMail() throws Exception {
        Activity map = mapScreen(false);
        assertEquals(map.getString(R.string.E_mail_unverified), AppHost.dialogTitle());
        // The negative button of the unverified dialog is the one that asks the server to resend
        // the mail, as the resend_email request that follows shows.
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> map.getString(R.string.Resend_Email).equals(AppHost.dialogTitle()));
        assertTrue(AppHost.asked("user/resend_email"));

        AppHost.closeAll();
        // Once the server is reset, the same button on a freshly started map must end in the
        // no-response toast.
        AppHost.SERVER.reset();
        AppHost.start(map.getIntent());
        AppHost.idle(1000);
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> "No response from server".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fixMovesCameraAndDownloadsEnabledPointsAsMarkers() {
        // Slot 1 is switched off before the map opens. The test expects four points here, where
        // leavingKeepsThePointsAndStopsTheThreads gets five with every type on.
        POIManager.getInstance().setPoiEnable(false, 1);
        ActivityMain map = (ActivityMain) mapScreen(true);
        fix(37.7749, -122.4194, 10, 0);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 4 && AppHost.asked("poi/search"));

        LatLng center = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        assertEquals(37.7749, center.latitude, 0.01);
        assertEquals(-122.4194, center.longitude, 0.01);
        String search = AppHost.SERVER.requests().stream().filter(r -> r.startsWith("poi/search")).findFirst().get();
        // With slot 1 off, the type list in the search no longer runs "5,1," but goes from 5
        // straight to 3.
        assertFalse(search.contains("types=5,1,"));
        assertTrue(search, search.contains("types=5,3,"));
        AppHost.waitFor(() -> AppHost.asked("trafficcam/get_cameras"));
    }

    @Test
    public void trafficCameraStripShowsCameraImageAndTitle() {
        Activity map = mapScreen(true);
        // The camera interval is set before the first fix, and the wait below idles 500 ms on each
        // check, so the clock moves on until the first camera's title appears.
        TrafficCameraManager.getInstance().setCameraInterval(60);
        fix(37.7749, -122.4194, 10, 0);
        TextView title = map.findViewById(R.id.trafficCameraTitle);
        AppHost.waitFor(() -> {
            AppHost.idle(500);
            return title.getText().toString().equals("Market St / 8th St");
        });
        assertTrue(AppHost.SERVER.requests().contains("trafficcam/image?id=c1"));
        assertTrue(((ImageView) map.findViewById(R.id.trafficCameraView)).getDrawable() != null);

        View strip = map.findViewById(R.id.trafficLayout);
        // A leftward fling must change the camera shown, and a rightward one must change it again;
        // only the change is checked, not which camera comes next.
        swipe(strip, -1);
        AppHost.waitFor(() -> !title.getText().toString().equals("Market St / 8th St"));
        String next = title.getText().toString();
        swipe(strip, 1);
        AppHost.waitFor(() -> !title.getText().toString().equals(next));
    }

    /** A quick horizontal fling across the view, to the left (-1) or the right (1). */
    private static void swipe(View view, int direction) {
        // Each event is 20 ms after the last and the finger travels 300 px in all: for direction
        // -1 it moves from the centre plus 150 to the centre minus 150. The height stays at 10 px.
        long down = android.os.SystemClock.uptimeMillis();
        float from = view.getWidth() / 2f - direction * 150, to = view.getWidth() / 2f + direction * 150;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void controls() {
        ActivityMain map = (ActivityMain) mapScreen(true);
        map.findViewById(R.id.iv_myLocation).performClick();
        // Before any fix, the my-location button can only report that the position is unknown.
        assertEquals(map.getString(R.string.Your_location_is_unknow), ShadowToast.getTextOfLatestToast());

        fix(37.7749, -122.4194, 10, 0);
        // zoomOf measures the visible width in degrees, so any change after zoom-in counts as a
        // zoom.
        float zoom = zoomOf(map);
        map.findViewById(R.id.iv_zoomIn).performClick();
        assertTrue(zoomOf(map) != zoom);

        boolean muted = POIManager.getInstance().isAlertAllSound();
        map.findViewById(R.id.cb_sound).performClick();
        assertTrue(POIManager.getInstance().isAlertAllSound() != muted);
    }

    /** The map that the screen's map fragment hands over. */
    static GoogleMap googleMap(Activity map) {
        // A one-element array holds the map, because the lambda cannot assign to a local variable.
        // idle(0) runs the posted callback; if it has not run, the method returns null.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.fl_map)).getMapAsync(m -> found[0] = m);
        AppHost.idle(0);
        return found[0];
    }

    @Test
    public void toolbarBottomPanelAndHeading() {
        Activity map = mapScreen(true);
        fix(37.7749, -122.4194, 10, 90);
        View toolbar = map.findViewById(R.id.toolbar);
        // After a fix with speed 10 the toolbar starts moved up and out of sight; the expand
        // button brings it to 0 and the hide button moves it back up.
        assertTrue(toolbar.getTranslationY() < 0);
        map.findViewById(R.id.iv_expandActionbar).performClick();
        AppHost.idle(500);
        assertEquals(0, toolbar.getTranslationY(), 0.1);
        map.findViewById(R.id.iv_hideToolbar).performClick();
        AppHost.idle(500);
        assertTrue(toolbar.getTranslationY() < 0);

        View bottom = map.findViewById(R.id.ll_bottomWrapper);
        assertEquals(0, bottom.getTranslationY(), 0.1);
        map.findViewById(R.id.tv_toggleBottom).performClick();
        AppHost.idle(500);
        assertTrue(bottom.getTranslationY() > 0);

        // The camera's bearing follows the fix's 90 degrees, and ticking the navigation box must
        // move it away from 90.
        assertEquals(90, googleMap(map).getCameraPosition().bearing, 0.1);
        map.findViewById(R.id.cb_navigation).performClick();
        AppHost.idle(0);
        assertTrue(Math.abs(googleMap(map).getCameraPosition().bearing - 90) > 1);
    }

    @Test
    public void gpsOffDialogOpensLocationSettings() {
        deviceWithMaps();
        // The GPS provider is switched off after deviceWithMaps, which had switched it on, so the
        // map opens with GPS off.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMap(true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.GPS), AppHost.dialogTitle());
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppHost.nextStarted().getAction());
    }

    /**
     * Each call closes every screen and starts the map again with the same intent. It returns the
     * dialog only if it is showing and has a Rate button, so null means no rate dialog this time.
     */
    private static Dialog rateDialog(Intent mapIntent) {
        AppHost.closeAll();
        AppHost.start(mapIntent);
        AppHost.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnRate) != null ? dialog : null;
    }

    @Test
    public void rateDialogComesFiveDaysAfterTheFirstVisit() {
        Intent mapIntent = mapScreen(true).getIntent();
        // The first visit must already have stored a time. That time is moved back six days below
        // to pass the five-day wait without waiting.
        long first = LorneZoApp.getPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", 0);
        assertTrue(first > 0);
        assertEquals(null, rateDialog(mapIntent));

        LorneZoApp.setPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", first - 6 * SubscriptionsTest.DAY);
        // Remind later must stop the dialog from showing on the next start, even though the time
        // had been moved back.
        rateDialog(mapIntent).findViewById(R.id.btnRateRemind).performClick();
        assertEquals(null, rateDialog(mapIntent));

        LorneZoApp.setPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", first - 6 * SubscriptionsTest.DAY);
        // After Rate, moving the time back six days again no longer brings the dialog back.
        rateDialog(mapIntent).findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=com.lornezo", AppHost.nextStarted().getDataString());
        LorneZoApp.setPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", first - 6 * SubscriptionsTest.DAY);
        assertEquals(null, rateDialog(mapIntent));
    }

    @Test
    public void movingBeyondTheDownloadRangeDownloadsAgain() {
        mapScreen(true);
        fix(37.7749, -122.4194, 10, 0);
        AppHost.waitFor(() -> AppHost.asked("poi/search"));
        // Points are placed along bearing 0 (due north) at 0.8 and then 1.2 times this range from
        // the first fix. Only the second point is beyond the range, so only it may cause a second
        // search.
        double range = POIManager.getInstance().getDownloadRangeMinusAlertRange();
        GeoLatLng near = GeoUtils.destination(new GeoLatLng(37.7749, -122.4194), 0, range * 0.8);
        fix(near.getLat(), near.getLng(), 10, 0);
        AppHost.idle(1000);
        assertEquals(1, searches());
        GeoLatLng far = GeoUtils.destination(new GeoLatLng(37.7749, -122.4194), 0, range * 1.2);
        fix(far.getLat(), far.getLng(), 10, 0);
        AppHost.waitFor(() -> searches() == 2);
    }

    private static long searches() {
        return AppHost.SERVER.requests().stream().filter(r -> r.startsWith("poi/search")).count();
    }

    @Test
    public void leavingKeepsThePointsAndStopsTheThreads() {
        mapScreen(true);
        fix(37.7749, -122.4194, 10, 0);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 5);
        AppHost.closeAll();
        // Reloading after every screen has closed must give the same five points back.
        POIManager.getInstance().loadPOIList();
        assertEquals(5, POIManager.getInstance().getPOIList().size());
        // Leaving the map must also end every search, alert and traffic-camera thread; the wait
        // goes on until no live thread of those four classes is left.
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && (t instanceof SearchPOIThread || t instanceof AlertThread || t instanceof TrafficCameraThread || t instanceof TrafficCameraListThread)));
    }

    /** The visible width in degrees, which shrinks as the map zooms in. */
    private static float zoomOf(ActivityMain map) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        return (float) (bounds.northeast.longitude - bounds.southwest.longitude);
    }

    @Test
    public void withoutMapsTheScreenOffersTheStoreAndCloses() {
        // Only Play services is installed, not Maps, and the steps are those of openMap, without
        // waiting for idle before the dialog is answered.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        AppHost.SERVER.setPlan("driver@example.com", 3, System.currentTimeMillis());
        Activity subscriptions = SubscriptionsTest.subscriptionsScreen(-1, 0);
        subscriptions.findViewById(R.id.btn_startApp).performClick();
        Activity map = AppHost.start(AppHost.nextStarted());
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.apps.maps", AppHost.nextStarted().getDataString());
        assertTrue(map.isFinishing());
    }
}
