package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lornezo.fcm.PhantomFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.putExtra("gcm.notification.title", "LorneZo");
        intent.putExtra("gcm.notification.body", "Drive safely");
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(PhantomFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        AppHost.idle(0);
    }

    @Test
    public void messageOnTheMapShowsNotificationAndDialog() {
        Activity map = MapTest.mapScreen(true);
        deliver("pa_type", "1");
        assertEquals("Drive safely", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(map.getString(R.string.app_name), AppHost.dialogTitle());
    }

    @Test
    public void unknownTypeChangesNothing() {
        deliver("pa_type", "9");
        assertFalse(LorneZoApp.getPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", false));
        assertEquals(0, LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0));
    }
}
