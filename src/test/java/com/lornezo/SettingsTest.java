/*
 * Tests the settings screen and the screens it leads to (type details, push types, blocked days,
 * colour legend, subscriptions), each opened from the map by a click. They check that the changes
 * reach POIManager, the map window and the server. entry finds a row by the start of its label
 * text, and back delivers the settings screen's result to the map the way closing it does.
 * searchesAfter counts only the searches made after a given point in the request list, so a reload
 * can be told apart from the first download.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornezo.activities.ActivityMain;
import com.lornezo.activities.ActivitySettingsDetails;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.model.POIManager;
import com.lornezo.utils.GeoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.stream.Collectors;

/** The settings screen and the screens it opens, started from the map as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by settings() or directly by a test, and needed before openSettings, back or a check on
     * the map's window.
     */
    private ActivityMain map;

    @Before
    public void setUp() throws Exception {
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
    }

    @After
    public void leave() {
        AppHost.closeAll();
    }

    /** The map with its first download done, then its settings button. */
    private Activity settings() {
        map = (ActivityMain) MapTest.mapScreen(true);
        MapTest.fix(37.7749, -122.4194, 10, 0);
        AppHost.waitFor(() -> AppHost.asked("poi/search"));
        return openSettings();
    }

    private Activity openSettings() {
        map.findViewById(R.id.iv_settings).performClick();
        return AppHost.startNext();
    }

    /** The row, link or control whose text is the given string. */
    private static View entry(Activity activity, int text) {
        // Only the direct children of llContent are searched, and the first match wins. A child
        // that is not itself a TextView is searched for its txtName label.
        ViewGroup content = activity.findViewById(R.id.llContent);
        String wanted = activity.getString(text);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            TextView label = child instanceof TextView ? (TextView) child : child.findViewById(R.id.txtName);
            // Everything from the first '%' on is cut off, so a format string such as "Alert
            // range: %s feet" matches on "Alert range: ".
            if (label != null && label.getText().toString().startsWith(wanted.replaceAll("%.*", ""))) return child;
        }
        throw new AssertionError("no entry " + wanted);
    }

    private void back(Activity settings) {
        settings.onBackPressed();
        // Without handing the result to the map, the map would not see the change and would not
        // reload.
        AppHost.returnResult(map, settings);
    }

    private static List<String> searchesAfter(int index) {
        return AppHost.SERVER.requests().stream().skip(index).filter(r -> r.startsWith("poi/search")).collect(Collectors.toList());
    }

    @Test
    public void typeSwitchedOffAndWifiOnlyReloadTheMap() {
        Activity settings = settings();
        ((CheckBox) entry(settings, R.string.string_speedtrap).findViewById(R.id.checkBox)).performClick();
        // The request count is taken after the click, so only the searches caused by closing the
        // screen are counted. With the speed trap off, the list starts "1,3,".
        int asked = AppHost.SERVER.requests().size();
        back(settings);
        AppHost.waitFor(() -> !searchesAfter(asked).isEmpty());
        assertTrue(searchesAfter(asked).get(0), searchesAfter(asked).get(0).contains("types=1,3,"));

        settings = openSettings();
        ((CheckBox) entry(settings, R.string.stg_wifi_only)).performClick();
        int before = AppHost.SERVER.requests().size();
        back(settings);
        // Two seconds of idle time pass with Wi-Fi only ticked, and in that time no search may be
        // made and the point list must be emptied.
        AppHost.idle(2000);
        assertTrue(searchesAfter(before).isEmpty());
        assertTrue(POIManager.getInstance().getPOIList().isEmpty());
    }

    @Test
    public void typeSwitchedOffBeforeTheFirstFixReloadsTheMap() {
        // A position known from an earlier visit to the map; this visit has no fix yet.
        LorneZoApp.getConfiguration().setLastKnownLocation(MapTest.location(37.7749, -122.4194, 0, 0));
        map = (ActivityMain) MapTest.mapScreen(true);
        Activity settings = openSettings();
        ((CheckBox) entry(settings, R.string.string_speedtrap).findViewById(R.id.checkBox)).performClick();
        int asked = AppHost.SERVER.requests().size();
        back(settings);
        AppHost.waitFor(() -> !searchesAfter(asked).isEmpty() && POIManager.getInstance().getPOIList().size() == 4);
    }

    private static void backKey(Activity activity) {
        // A full press is sent, down and then up, as the hardware key produces it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyAfterAChangeClosesOnceTheSettingsAreSent() {
        Activity settings = settings();
        entry(settings, R.string.string_PUSH_custom_Title).performClick();
        Activity push = AppHost.startNext();
        entry(push, R.string.string_redlightcamera).performClick();
        Activity days = AppHost.startNext();
        ((ViewGroup) days.findViewById(R.id.llContent)).getChildAt(0).performClick();
        int asked = AppHost.SERVER.requests().size();
        backKey(days);
        // After a change the back key must not close the screen at once; it closes only after the
        // request has gone. The first request after the count must be the blocked-hours one, and
        // the next the push settings from the parent screen.
        assertFalse(days.isFinishing());
        AppHost.waitFor(() -> days.isFinishing());
        assertTrue(AppHost.SERVER.requests().get(asked).startsWith("user/blockpush"));

        ((CheckBox) entry(push, R.string.string_redlightcamera).findViewById(R.id.checkBox)).performClick();
        backKey(push);
        assertFalse(push.isFinishing());
        AppHost.waitFor(() -> push.isFinishing());
        assertTrue(AppHost.SERVER.requests().get(asked + 1).startsWith("user/push"));
    }

    @Test
    public void screenOnAndMapTypeTakeEffectOnTheMap() {
        Activity settings = settings();
        // Keep-screen-on starts set, and unticking it must clear the flag on the map's window once
        // the result returns.
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((CheckBox) entry(settings, R.string.stg_screen_on)).performClick();
        ViewGroup content = settings.findViewById(R.id.llContent);
        // The map-type spinner is the sibling right after its label row.
        Spinner mapType = (Spinner) content.getChildAt(content.indexOfChild(entry(settings, R.string.stg_map_type)) + 1);
        mapType.setSelection(1);
        AppHost.idle(0);
        back(settings);
        assertEquals(0, map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE, chosen by spinner position 1.
        assertEquals(2, MapTest.googleMap(map).getMapType());
    }

    private Activity details(Activity settings, int type) {
        entry(settings, type).performClick();
        return AppHost.startNext();
    }

    @Test
    public void detailsKeepRangeRepeatAndSwitchesInMetresOrFeet() {
        Activity settings = settings();
        Activity details = details(settings, R.string.string_speedtrap);
        assertTrue(details instanceof ActivitySettingsDetails);
        SeekBar range = details.findViewById(R.id.seekBarRange);
        // The expected result shows that the bar counts from 100 feet: 400 + 100 = 500 feet,
        // stored in metres.
        range.setProgress(400);
        assertEquals(GeoUtils.feetToMeters(500), POIManager.getInstance().getAlertRange(0), 0.01);
        assertEquals("Alert range: 500 feet", SubscriptionsTest.text(details, R.id.tv_alertRange));
        ((Spinner) details.findViewById(R.id.spinnerReapeat)).setSelection(3);
        AppHost.idle(0);
        // Repeat position 3 stores Integer.MAX_VALUE, and with it the vibrate box must be
        // disabled.
        assertEquals(Integer.MAX_VALUE, POIManager.getInstance().getAlertRepeat(0));
        assertFalse(details.findViewById(R.id.checkBoxVibrate).isEnabled());
        assertEquals(View.VISIBLE, details.findViewById(R.id.llWhenBelow).getVisibility());

        ((CheckBox) entry(settings, R.string.stg_metric)).performClick();
        ((CheckBox) entry(settings, R.string.stg_alert_vibrate_all)).performClick();
        details = details(settings, R.string.string_speedtrap);
        // After the switch to metric, the same range shows as 152 meters, since 500 feet is 152.4
        // m.
        assertEquals("Alert range: 152 meters", SubscriptionsTest.text(details, R.id.tv_alertRange));
        boolean vibrate = POIManager.getInstance().isAlertVibrate(0);
        details.findViewById(R.id.llVibrate).performClick();
        assertTrue(POIManager.getInstance().isAlertVibrate(0) != vibrate);
        assertEquals(View.GONE, details(settings, R.string.string_redlightcamera).findViewById(R.id.llWhenBelow).getVisibility());
    }

    @Test
    public void detailsClampTheStoredRangeIntoTheTypeLimits() {
        // Ranges stored outside the limits are clamped on display: 5000 m shows as 2000 feet, and
        // 1 m shows as 100 feet.
        POIManager.getInstance().setAlertRange(0, 5000);
        Activity settings = settings();
        Activity details = details(settings, R.string.string_speedtrap);
        assertEquals("Alert range: 2000 feet", SubscriptionsTest.text(details, R.id.tv_alertRange));
        POIManager.getInstance().setAlertRange(0, 1);
        details = details(settings, R.string.string_speedtrap);
        assertEquals("Alert range: 100 feet", SubscriptionsTest.text(details, R.id.tv_alertRange));
    }

    @Test
    public void pushTypesSendPushSettingsAndDaysSendBlockedHours() {
        LorneZoApp.setPreferenceString("KEY_GCM_REGISTRATION_ID", "token-42");
        Activity settings = settings();
        ((CheckBox) entry(settings, R.string.stg_push_enabled)).performClick();
        entry(settings, R.string.string_PUSH_custom_Title).performClick();
        Activity push = AppHost.startNext();
        int asked = AppHost.SERVER.requests().size();
        // Leaving the push screen with nothing changed must not send a request.
        push.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(asked, AppHost.SERVER.requests().size());

        ((CheckBox) entry(push, R.string.string_redlightcamera).findViewById(R.id.checkBox)).performClick();
        push.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.waitFor(() -> AppHost.SERVER.requests().size() > asked);
        String sent = AppHost.lastRequest("user/push");
        assertTrue(sent, sent.contains("push_id=token-42&push_state=1&push_nearby_state="));
        // All three types in the list stay on, even though red light camera was just toggled.
        assertTrue(sent, sent.contains("push_nearby_poi_types=5,1,3,"));

        entry(push, R.string.string_redlightcamera).performClick();
        Activity days = AppHost.startNext();
        ViewGroup rows = days.findViewById(R.id.llContent);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).findViewById(R.id.txtFromValue).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // From is set to 22:00 and then To to 18:00, earlier than From. The check after that
        // expects From pulled down to 18:00 as well.
        picker.updateTime(22, 0);
        picker.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        rows.getChildAt(1).findViewById(R.id.txtToValue).performClick();
        picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(18, 0);
        picker.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("18:00", ((TextView) rows.getChildAt(1).findViewById(R.id.txtFromValue)).getText().toString());
        days.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.waitFor(() -> days.isFinishing());
        String blocked = AppHost.lastRequest("user/blockpush");
        // Times are sent in seconds from midnight, so a whole day is 0 to 86400 and 18:00 is 18 ×
        // 3600 = 64800.
        assertTrue(blocked, blocked.contains("poi_type_id=1&days_array[0][day]=1&days_array[0][enabled]=1&days_array[0][start_time]=0&days_array[0][end_time]=86400"));
        assertTrue(blocked, blocked.contains("days_array[1][enabled]=0&days_array[1][start_time]=64800&days_array[1][end_time]=64800"));
    }

    @Test
    public void colourLegendAndSubscriptions() {
        Activity settings = settings();
        entry(settings, R.string.string_colorLegend).performClick();
        ListView legend = AppHost.startNext().findViewById(R.id.list);
        // The colour legend must list five entries.
        assertEquals(5, legend.getAdapter().getCount());

        entry(settings, R.string.Subscriptions).performClick();
        Activity subscriptions = AppHost.startNext();
        assertTrue(subscriptions instanceof ActivitySubscriptions);
        // The subscriptions screen counts as loaded once its lifetime offer section is visible.
        AppHost.waitFor(() -> subscriptions.findViewById(R.id.ll_new_life_time_subscription).getVisibility() == View.VISIBLE);
    }
}
