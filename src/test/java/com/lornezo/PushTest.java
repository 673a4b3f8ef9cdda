/*
 * Sends push messages into the app's Firebase and GCM listener services the way the platform
 * delivers them, and checks the results. Depending on the "pa_type" data, those results are
 * notifications, dialogs on the map, stored preferences, point downloads and a push-token upload.
 * deliver builds each Firebase message with a fixed title and body, so the dialogs can be found by
 * the body "Drive safely". notifications counts what the shadow NotificationManager holds. The
 * tests use MapTest's helpers to open the map, and setUp resets the server and marks the terms
 * accepted.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.gcm.GcmListenerService;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.gcm.PhantomGCMListenerService;
import com.lornezo.model.POIManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lornezo.fcm.PhantomFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Push messages delivered to the FCM service as its host does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
    }

    @After
    public void leave() {
        AppHost.closeAll();
    }

    /** Delivers a message with a notification and the given data, as Firebase does. */
    static void deliver(String... data) {
        // The notification title and body go under "gcm.notification." keys, the form the Firebase
        // service reads a notification from an intent.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.putExtra("gcm.notification.title", "LorneZo");
        intent.putExtra("gcm.notification.body", "Drive safely");
        // The arguments are taken as key and value pairs, so an odd count runs past the end of the
        // array.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // A new service instance is created and started for each message, and idle(0) then runs
        // whatever it posted to the main thread.
        Robolectric.buildService(PhantomFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        AppHost.idle(0);
    }

    static int notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).size();
    }

    @Test
    public void messageOnTheMapShowsNotificationAndDialog() {
        Activity map = MapTest.mapScreen(true);
        // Type 1 needs no other data; on an open map it must show the body in a dialog titled with
        // the app name.
        deliver("pa_type", "1");
        assertEquals("Drive safely", AppHost.dialogMessage());
        assertEquals(map.getString(R.string.app_name), AppHost.dialogTitle());
        // The message goes to this app alone.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .allMatch(sent -> !"INTENT_FILTER_GCM_MESSAGE".equals(sent.getAction()) || map.getPackageName().equals(sent.getPackage())));
    }

    @Test
    public void messageWhileTheMapIsClosedShowsWhenItOpens() {
        // With no map open, only the notification appears; the dialog waits until the map opens.
        deliver("pa_type", "1");
        assertEquals(1, notifications());
        MapTest.mapScreen(true);
        assertEquals("Drive safely", AppHost.dialogMessage());
    }

    @Test
    public void linkDialogOpensThePage() {
        MapTest.mapScreen(true);
        deliver("pa_type", "2", "pa_link", AppHost.SERVER.url() + "news");
        assertEquals("Drive safely", AppHost.dialogMessage());
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Activity page = AppHost.startNext();
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(AppHost.SERVER.url() + "news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void subscriptionOfferShowsOnSubscriptionsAndFromTheMap() {
        deliver("pa_type", "3", "pa_subscription", "4");
        MapTest.mapScreen(true);
        // Other dialogs may open after this one, so the search covers every dialog shown and not
        // just the latest. The stored flag must read false even though the getter's default here
        // is true.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Drive safely".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertFalse(LorneZoApp.getPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", true));

        deliver("pa_type", "3", "pa_subscription", "4");
        assertEquals("Drive safely", AppHost.dialogMessage());
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.startNext() instanceof ActivitySubscriptions);
    }

    @Test
    public void newPointIsFetchedOnceAndShown() {
        MapTest.mapScreen(true);
        deliver("pa_type", "4", "pa_poi", "104");
        // Type 4 with a point id makes the map fetch that point, and the list then holds just it.
        AppHost.waitFor(() -> POIManager.getInstance().getPOIWithIdFromAllList(104) != null);
        assertEquals(1, POIManager.getInstance().getPOIList().size());
        // A second message for the same id must not cause a second user/get_poi request.
        deliver("pa_type", "4", "pa_poi", "104");
        assertEquals(1, AppHost.SERVER.requests().stream().filter(r -> r.startsWith("user/get_poi")).count());
    }

    @Test
    public void newPointWhileTheMapIsClosedIsFetchedWhenItOpens() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        // The stored login makes the message record point 104 for later instead of dropping it.
        // Opening the map then fetches the point and clears the id back to 0.
        LorneZoApp.setPreferenceString("KEY_USERNAME", "driver@example.com");
        LorneZoApp.setPreferenceString("KEY_PASSWORD", "secret");
        deliver("pa_type", "4", "pa_poi", "104");
        assertEquals(104, LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0));
        MapTest.mapScreen(true);
        AppHost.waitFor(() -> POIManager.getInstance().getPOIList().size() == 1);
        assertEquals(0, LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0));
    }

    @Test
    public void invalidMessagesAreDropped() {
        // Here no login is stored, so the same message leaves no id behind.
        deliver("pa_type", "4", "pa_poi", "104");
        assertEquals(0, LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0));

        MapTest.mapScreen(true);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Type 2 without a link still posts a notification, but the latest alert dialog must stay
        // the one from before.
        deliver("pa_type", "2");
        assertEquals(1, notifications());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gcmMessageAndNewToken() {
        // The GCM path carries its data as JSON in "pa_data" and its text in "notify", which must
        // also end up stored under KEY_MESSAGE.
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE);
        message.putExtra("notify", "Drive safely");
        message.putExtra("pa_data", "{\"pa_type\":1}");
        Robolectric.buildService(PhantomGCMListenerService.class, message).create().startCommand(0, 1);
        assertEquals(1, notifications());
        assertEquals("Drive safely", LorneZoApp.getPreferenceString("KEY_MESSAGE", null));

        // Two links before the first is tapped: the notification opens the second.
        for (String page : new String[] {"first", "second"}) {
            message.putExtra("pa_data", "{\"pa_type\":2,\"pa_link\":\"https://news.example/" + page + "\"}");
            Robolectric.buildService(PhantomGCMListenerService.class, message).create().startCommand(0, 1);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 20 is the one the link messages use, and its saved content intent must
        // carry the second link.
        Intent opens = shadowOf(shadowOf(manager).getNotification(20).contentIntent).getSavedIntent();
        assertEquals("https://news.example/second", opens.getStringExtra("KEY_LINK"));

        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
        // The token arrives before any login; the login that follows must send it to the server as
        // push_id.
        token.putExtra("token", "token-42");
        Robolectric.buildService(PhantomFirebaseMessagingService.class, token).create().startCommand(0, 1);
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        AccountTest.logIn(AccountTest.loginScreen(), "driver@example.com", "secret");
        AppHost.waitFor(() -> AppHost.asked("user/push"));
        assertTrue(AppHost.SERVER.requests().stream().anyMatch(r -> r.startsWith("user/push") && r.contains("push_id=token-42")));
    }

    @Test
    public void unknownTypeChangesNothing() {
        deliver("pa_type", "9");
        deliver("pa_type", "soon");
        // Types 9 and "soon" still each post a notification but set neither the subscription flag
        // nor a point id.
        assertEquals(2, notifications());
        assertFalse(LorneZoApp.getPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", false));
        assertEquals(0, LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0));
    }
}
