/*
 * Tests map alerts, the alert overlay, reports, votes, deletes and reminders on the map screen.
 * setUp resets the shared server, accepts the terms and records every MediaPlayer created, so
 * played(sound) counts the players made for one raw resource. Most tests open the map and feed GPS
 * fixes through MapTest, then wait on the main looper for the overlay or a dialog. Some build a
 * DynamicAlertArea, an AlertThread or reminders directly and check their results. After each test,
 * leave destroys every screen started, so no map from one test keeps running into the next.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.lornezo.activities.ActivityMain;
import com.lornezo.model.DynamicAlertArea;
import com.lornezo.model.POI;
import com.lornezo.model.POIManager;
import com.lornezo.model.POIReminder;
import com.lornezo.threads.AlertThread;
import com.lornezo.utils.AlertUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Alerts, reports, votes and reminders on the map, with the map, server and GPS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * New players are added from the create listener while played streams over the list and tests
     * clear it, so a copy-on-write list lets adding and reading happen together.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
        // The host's part: every sound file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps only the shadow of each new player; played and the END check below read its source
        // id and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void leave() {
        AppHost.closeAll();
    }

    private long played(int sound) {
        // Counts players created with this resource, not finished plays: a player that was stopped
        // at once still counts.
        return players.stream().filter(p -> p.getSourceResId() == sound).count();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The map, stopped at 200 m north of the speed trap 101. */
    private static View alertOverlay(ActivityMain map) {
        // The trap is at latitude 37.78, so 37.7818 is 0.0018° north, about 0.0018 × 111 km ≈ 200
        // m.
        MapTest.fix(37.7818, -122.4194, 0, 0);
        View overlay = map.findViewById(R.id.alertLayout);
        AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        return overlay;
    }

    @Test
    public void pointAheadShowsItsIconAndNamePlaysItsSoundAndVibratesAsOftenAsSet() {
        POIManager.getInstance().setAlertAllVibrate(true);
        POIManager.getInstance().setAlertVibrate(true, 0);
        View overlay = alertOverlay((ActivityMain) MapTest.mapScreen(true));
        assertEquals("Speed trap", text(overlay, R.id.tv_alertName));
        assertEquals(R.drawable.ic_speed_trap, shadowOf(((ImageView) overlay.findViewById(R.id.iv_alertIcon)).getDrawable()).getCreatedFromResId());
        assertTrue(played(R.raw.snd_1) >= 1);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        AppHost.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 250);
        // Waits until exactly a second snd_1 player has been created, then for the overlay to be
        // shown again before silencing it.
        AppHost.waitFor(() -> played(R.raw.snd_1) == 2);
        AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        overlay.findViewById(R.id.btn_silence).performClick();
        // END is the state a MediaPlayer enters once released, so silencing must release the
        // newest player, not just pause it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void silenceBeforeTheFirstAlertIsDrawnOnlyStopsTheSound() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        // Shows the trap's alert directly, and the silence click comes before any idle, so the
        // work posted to draw the overlay has not run yet.
        AlertUtil.instance.show(0, trap());
        map.findViewById(R.id.btn_silence).performClick();
        AppHost.idle(0);
        // After the posted work runs, the overlay must still be hidden: the silence click dropped
        // the pending alert as well as the sound.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.alertLayout).getVisibility());
    }

    /** Runs an alert thread for the point, driving south towards it at the given speed. */
    private long alertsFor(ActivityMain map, POI poi, float speed, long millis) throws InterruptedException {
        // Bearing 180 is due south, and the trap at 37.78 lies south of 37.7818, so the driver
        // heads straight at it.
        android.location.Location at = MapTest.location(37.7818, -122.4194, speed, 180);
        LorneZoApp.getConfiguration().setLastKnownLocation(at);
        DynamicAlertArea area = new DynamicAlertArea();
        area.locationUpdated(at);
        area.locationUpdated(at);
        POIManager.getInstance().getPOIList().add(poi);
        // Cleared so the count returned covers only the players created during this run.
        players.clear();
        AlertThread thread = new AlertThread(area, map);
        thread.locationUpdated();
        // Runs on wall time, not looper time: the alert thread runs by itself, so every 50 ms the
        // main looper is drained so the work it posts there is done.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) AppHost.idle(0);
        thread.stopThread();
        // Removed again so the next call in the same test starts from the same point list.
        POIManager.getInstance().getPOIList().remove(poi);
        return played(R.raw.snd_1);
    }

    private static POI trap() {
        // Each call makes a new instance, and the tests look it up with contains, so they rely on
        // POI equality matching these values.
        return new POI(101, 37.78, -122.4194, 5, POI.DIRECTION_DEFAULT, "yellow");
    }

    @Test
    public void alertConditions() throws Exception {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        POIManager manager = POIManager.getInstance();
        manager.setWhenBelow(0, 1);
        manager.setAlertRepeat(0, 1);
        // With these settings, speed 10 gives exactly one alert in seven seconds while speed 20
        // gives none in one and a half; the asserts fix that boundary.
        assertEquals(1, alertsFor(map, trap(), 10, 7000));
        assertEquals(0, alertsFor(map, trap(), 20, 1500));

        // A point in the deleted list raises no alert, even though it is still in the point list.
        manager.getDeletedList().add(trap());
        assertEquals(0, alertsFor(map, trap(), 10, 1500));
        manager.getDeletedList().clear();
        // Turning the type off also silences it; it is turned back on so the sound check below
        // tests only the sound switch.
        manager.setPoiEnable(false, 0);
        assertEquals(0, alertsFor(map, trap(), 10, 1500));
        manager.setPoiEnable(true, 0);

        manager.setAlertAllSound(false);
        assertEquals(0, alertsFor(map, trap(), 10, 1500));
        // With all sound off no player is made, yet the overlay is still shown.
        assertEquals(View.VISIBLE, map.findViewById(R.id.alertLayout).getVisibility());
    }

    @Test
    public void alertAreaWidensAndNarrowsWithSpeed() {
        DynamicAlertArea area = new DynamicAlertArea();
        area.locationUpdated(MapTest.location(37.7818, -122.4194, 0, 0));
        // At speed 0 the multiplier is 1 and the angle 360°, a full circle: behind (37.7800, about
        // 200 m south) is inside and ahead (37.7854, about 400 m north) is outside.
        assertEquals(1.0, area.getMultiplier(), 0);
        assertEquals(360.0, area.getAngle(), 0);
        POI behind = new POI(1, 37.7800, -122.4194, 5, POI.DIRECTION_DEFAULT, "yellow");
        POI ahead = new POI(2, 37.7854, -122.4194, 5, POI.DIRECTION_DEFAULT, "yellow");
        POI farAhead = new POI(3, 37.7930, -122.4194, 5, POI.DIRECTION_DEFAULT, "yellow");
        assertTrue(area.isWithinArea(behind));
        assertFalse(area.isWithinArea(ahead));

        area.locationUpdated(MapTest.location(37.7818, -122.4194, 25, 0));
        // At speed 25 heading north the area grows to four times and narrows to a 60° cone: behind
        // drops out, ahead at 400 m comes in, and farAhead at 37.7930, about 1.24 km north, is
        // still too far.
        assertEquals(4.0, area.getMultiplier(), 0);
        assertEquals(60.0, area.getAngle(), 0);
        assertFalse(area.isWithinArea(behind));
        assertTrue(area.isWithinArea(ahead));
        assertFalse(area.isWithinArea(farAhead));
        // A point facing the way the driver goes is ahead; one facing the other way is not.
        assertTrue(area.isWithinArea(new POI(4, 37.7854, -122.4194, 5, 0, "yellow")));
        assertFalse(area.isWithinArea(new POI(5, 37.7854, -122.4194, 5, 90, "yellow")));

        // Stopped while fixes keep coming: the area is whole again.
        area.locationUpdated(MapTest.location(37.7818, -122.4194, 0, 0));
        assertTrue(area.isWithinArea(behind));
    }

    @Test
    public void overlayVotesSilencesAndDeletes() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        View overlay = alertOverlay(map);
        overlay.findViewById(R.id.btn_voteUp).performClick();
        AppHost.waitFor(() -> "Thanks for your vote".equals(AppHost.dialogMessage()));
        // A vote up sends poi_id=101 with vote=10 and plays conf_2 once.
        assertTrue(AppHost.lastRequest("poi/vote").endsWith("poi_id=101&vote=10"));
        assertEquals(1, played(R.raw.conf_2));

        AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // The re-shown alert has made only one snd_1 player in all, across the vote and showing it
        // again.
        assertEquals(1, played(R.raw.snd_1));
        overlay.findViewById(R.id.btn_delete).performClick();
        // Lets the looper show the confirm dialog before its title is read.
        AppHost.idle(0);
        assertEquals("Delete Speed Trap?", AppHost.dialogTitle());
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppHost.waitFor(() -> "Successfully deleted".equals(AppHost.dialogMessage()));
        // Deleting also goes through poi/vote, with vote=1, and the point moves from the point
        // list to the deleted list.
        assertTrue(AppHost.lastRequest("poi/vote").endsWith("poi_id=101&vote=1"));
        assertTrue(POIManager.getInstance().getDeletedList().contains(trap()));
        assertFalse(POIManager.getInstance().getPOIList().contains(trap()));

        // The next download (after a settings change) leaves it out.
        map.findViewById(R.id.iv_settings).performClick();
        Activity settings = AppHost.startNext();
        ((LinearLayout) settings.findViewById(R.id.llContent)).getChildAt(0).findViewById(R.id.checkBox).performClick();
        ((LinearLayout) settings.findViewById(R.id.llContent)).getChildAt(0).findViewById(R.id.checkBox).performClick();
        settings.onBackPressed();
        // Counts the requests so far, so skip(asked) only looks at those sent after the return.
        int asked = AppHost.SERVER.requests().size();
        AppHost.returnResult(map, settings);
        AppHost.waitFor(() -> AppHost.SERVER.requests().stream().skip(asked).anyMatch(r -> r.startsWith("poi/search"))
                && POIManager.getInstance().getPOIList().size() == 4);
        assertFalse(POIManager.getInstance().getPOIList().contains(trap()));
    }

    @Test
    public void leavingWhileAConfirmationPlaysLeavesTheNextAlertItsSound() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        // Confirming the report plays conf_5; closeAll then destroys the map while that sound may
        // still be playing.
        pick(map, R.id.btn_redLightCamera).findViewById(R.id.btn_confirmReportPOI).performClick();
        AppHost.waitFor(() -> played(R.raw.conf_5) == 1);
        AppHost.closeAll();
        players.clear();
        alertOverlay((ActivityMain) MapTest.openMap(true));
        // A newly opened map must still make an snd_1 player for its first alert.
        assertTrue(played(R.raw.snd_1) > 0);
    }

    /** Taps the marker of the point at this position, as the user does on the map. */
    private static DialogFragment tapMarker(ActivityMain map, double lat, double lng) {
        // The map projection turns the position into screen pixels; a down and an up at that point
        // 50 ms apart make a tap.
        Point point = MapTest.googleMap(map).getProjection().toScreenLocation(new LatLng(lat, lng));
        View view = map.getSupportFragmentManager().findFragmentById(R.id.fl_map).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        AppHost.idle(0);
        // Null if the tap opened no detail dialog; the cast of null does not throw.
        return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_POI_DETAIL");
    }

    @Test
    public void markerDetailVotesAndDeletes() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        MapTest.fix(37.7749, -122.4194, 0, 0);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 5);
        // 37.776, -122.418 is the red light camera, point 102, as the vote request below shows.
        DialogFragment detail = tapMarker(map, 37.776, -122.418);
        assertEquals("Red light camera", text(detail.getDialog().getWindow().getDecorView(), R.id.tv_alertName));
        detail.getDialog().findViewById(R.id.btn_voteUp).performClick();
        AppHost.waitFor(() -> "Thanks for your vote".equals(AppHost.dialogMessage()));
        assertTrue(AppHost.lastRequest("poi/vote").endsWith("poi_id=102&vote=10"));

        int asked = AppHost.SERVER.requests().size();
        tapMarker(map, 37.776, -122.418).getDialog().findViewById(R.id.btn_voteDown).performClick();
        // A vote down shows no message to wait for, so this waits for any new request.
        AppHost.waitFor(() -> AppHost.SERVER.requests().size() > asked);
        assertTrue(AppHost.lastRequest("poi/vote").endsWith("poi_id=102&vote=1"));

        tapMarker(map, 37.776, -122.418).getDialog().findViewById(R.id.btn_delete).performClick();
        AppHost.waitFor(() -> "Successfully deleted".equals(AppHost.dialogMessage()));
        // The delete takes point 102 out, leaving four of the five.
        assertEquals(4, POIManager.getInstance().getPOIList().size());

        // Turning the phone with the detail open closes it.
        assertTrue(tapMarker(map, 37.78, -122.4194).getDialog().isShowing());
        ActivityMain turned = (ActivityMain) AppHost.recreate(map);
        // After the rotation, the new activity holds no detail dialog.
        assertEquals(null, turned.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_POI_DETAIL"));
    }

    private static Activity reportScreen(ActivityMain map) {
        map.findViewById(R.id.btn_report).performClick();
        // The report screen is started for a result, which pick hands back to the map with
        // returnResult.
        return AppHost.startNext();
    }

    private static View pick(ActivityMain map, int button) {
        Activity report = reportScreen(map);
        report.findViewById(button).performClick();
        AppHost.returnResult(map, report);
        return map.findViewById(R.id.v_reportPOI);
    }

    @Test
    public void reportAtTheMapCentreCancelAndFailure() throws Exception {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        MapTest.fix(37.7749, -122.4194, 0, 0);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 5);
        View overlay = pick(map, R.id.btn_redLightCamera);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Red light camera", text(overlay, R.id.tv_alertName));
        // While the report overlay is open, the report button stays disabled, and cancelling turns
        // it back on.
        assertFalse(map.findViewById(R.id.btn_report).isEnabled());
        overlay.findViewById(R.id.btn_cancelReportPOI).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue(map.findViewById(R.id.btn_report).isEnabled());

        pick(map, R.id.btn_redLightCamera).findViewById(R.id.btn_confirmReportPOI).performClick();
        AppHost.waitFor(() -> "Red Light Camera reported successfully".equals(AppHost.dialogMessage()));
        LatLng center = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        String sent = AppHost.lastRequest("poi/report");
        // The report goes to the visible map centre, not to the GPS fix, and the request must end
        // with enforcement_type=1.
        assertTrue(sent, sent.contains("&latitude=" + center.latitude + "&longitude=" + center.longitude + "&direction=") && sent.endsWith("&enforcement_type=1"));
        assertEquals(1, played(R.raw.conf_5));
        // The reported point is added locally, making six.
        assertEquals(6, POIManager.getInstance().getPOIList().size());

        AppHost.SERVER.reset();
        // After the server reset the same report fails, and the report button is turned on again.
        pick(map, R.id.btn_redLightCamera).findViewById(R.id.btn_confirmReportPOI).performClick();
        AppHost.waitFor(() -> map.getString(R.string.Cannot_send_report).equals(AppHost.dialogMessage()));
        assertTrue(map.findViewById(R.id.btn_report).isEnabled());
    }

    @Test
    public void unverifiedAccountMayNotReport() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(false);
        Activity report = reportScreen(map);
        report.findViewById(R.id.btn_SpeedTrap).performClick();
        assertEquals(map.getString(R.string.Youre_not_allowed_to_submit), AppHost.dialogMessage());
        // The refusal shows a dialog and keeps the report screen open.
        assertFalse(report.isFinishing());
    }

    private static void setStartHour(DialogFragment occurence, int hour) {
        AppHost.idle(1100);
        occurence.getView().findViewById(R.id.btnStartHour).performClick();
        // The start-hour button opens a TimePickerDialog, which is the latest dialog right after
        // the click.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reminderIsStoredShownAlertedAndRemoved() {
        ActivityMain map = (ActivityMain) MapTest.mapScreen(true);
        MapTest.fix(37.7749, -122.4194, 0, 0);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 5);
        pick(map, R.id.btn_reminderPOI).findViewById(R.id.btn_confirmReportPOI).performClick();
        AppHost.idle(0);
        DialogFragment name = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_REMINDER_ALERT_NAME_AND_TYPE");
        ((EditText) name.getView().findViewById(R.id.etReminderName)).setText("School run");
        name.getView().findViewById(R.id.llAlertType).performClick();
        name.getView().findViewById(R.id.btnYes).performClick();
        AppHost.idle(0);
        DialogFragment occurence = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_REMINDER_SET_OCCURENCE");
        // A start at 23:00 leaves one hour to choose; then the start goes back to this hour.
        setStartHour(occurence, 23);
        // With a start at 23:00 the duration spinner offers only one entry.
        assertEquals(1, ((Spinner) occurence.getView().findViewById(R.id.spinnerDuration)).getCount());
        setStartHour(occurence, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Maps Calendar's Sunday=1 … Saturday=7 to Monday=0 … Sunday=6: Wednesday is 4, so (4 + 5)
        // % 7 = 2, and the child with that index in the day row is clicked.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        ((LinearLayout) occurence.getView().findViewById(R.id.llDays)).getChildAt(today).performClick();
        occurence.getView().findViewById(R.id.btnYes).performClick();

        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 6);
        assertEquals("School run", POIManager.getInstance().loadReminderPoisFromPrefs().get(0).getName());
        // The reminder is added as a sixth point and stored in preferences, and nothing is sent to
        // the server.
        assertFalse(AppHost.asked("poi/report"));

        MapTest.fix(37.7749, -122.4194, 0, 0);
        View overlay = map.findViewById(R.id.alertLayout);
        // A reminder alert shows the reminder string as its name, not a type name.
        AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE && text(overlay, R.id.tv_alertName).equals(map.getString(R.string.txtReminderAlert)));
        overlay.findViewById(R.id.btn_delete).performClick();
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(POIManager.getInstance().loadReminderPoisFromPrefs().isEmpty());
        // Deleting from the overlay removes the reminder from preferences and brings the list back
        // to five.
        assertEquals(5, POIManager.getInstance().getPOIList().size());
    }

    private static POIReminder reminder(int type, long start, long end, int day) {
        // Id -1 and the reminder type id, near the map's 37.7749, -122.4194; the direction and
        // colour match the other tests' points.
        POIReminder reminder = new POIReminder(-1, 37.77, -122.42, POIReminder.REMINDER_POI_TYPE_ID, POI.DIRECTION_DEFAULT, "green");
        reminder.setType(type);
        reminder.setStartHour(start);
        reminder.setDuration(1);
        reminder.setEndDate(end);
        // A day of -1 leaves every weekday unset, as the one-time reminders need.
        if (day >= 0) reminder.getDays()[day] = true;
        return reminder;
    }

    @Test
    public void reminderValidityByDateHourAndWeekday() {
        POIManager manager = POIManager.getInstance();
        long now = System.currentTimeMillis(), hour = 3600000L, day = 24 * hour;
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_ONE_TIME_ALERT, now, now + day, -1));
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_ONE_TIME_ALERT, now - 3 * day, now - 2 * day, -1));
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_ONE_TIME_ALERT, now + 2 * hour, now + day, -1));
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_RECURRING_ALERT, now, now + day, today));
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_RECURRING_ALERT, now, now + day, (today + 1) % 7));
        manager.addReminderPOIToPrefs(reminder(POIReminder.TYPE_RECURRING_ALERT, now - 3 * day, now + day, (today + 1) % 7));
        // Twelve hours from 13 hours on covers the present hour, across midnight before noon.
        POIReminder overnight = reminder(POIReminder.TYPE_ONE_TIME_ALERT, now + 13 * hour, now + day, -1);
        overnight.setDuration(12);
        manager.addReminderPOIToPrefs(overnight);
        List<POIReminder> valid = manager.getValidReminderPois();
        // The reminders get ids 1 to 7 in the order they are added. Only 1 (now to a day ahead), 4
        // (recurring today) and 7 (overnight) are valid. 2 has ended, 3 starts in two hours, and 5
        // and 6 are set for tomorrow's weekday.
        assertEquals(3, valid.size());
        assertEquals(1, valid.get(0).getIdPrefs());
        assertEquals(4, valid.get(1).getIdPrefs());
        assertEquals(7, valid.get(2).getIdPrefs());

        // Only the one whose end date has passed is dropped.
        manager.dumpExpiredReminders();
        // Six of seven are left, and the one missing is 2, the only reminder whose end date has
        // passed.
        assertEquals(6, manager.loadReminderPoisFromPrefs().size());
        assertFalse(manager.loadReminderPoisFromPrefs().stream().anyMatch(r -> r.getIdPrefs() == 2));
    }
}
