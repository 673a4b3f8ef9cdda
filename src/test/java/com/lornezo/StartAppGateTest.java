/*
 * Drives the Start button of the subscriptions screen through four plan states and checks where
 * each one leads: a dialog, a toast, the map activity or a return to the splash. Each test builds
 * its account on AppHost.SERVER through SubscriptionsTest.subscriptionsScreen, which logs in and
 * waits until the screen has loaded. It then clicks Start and reads what the app showed or
 * started.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.lornezo.activities.ActivityMain;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.utils.APIV4Wrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Start app gate's branches: no plan, grace, suspended, no device left. */
@RunWith(RobolectricTestRunner.class)
public class StartAppGateTest {

    @Before
    public void termsAccepted() throws Exception {
        // Clearing the server drops users and sessions left by earlier tests, so each test's
        // account starts with no plan and no devices.
        AppHost.SERVER.reset();
        // With the terms marked accepted, the splash skips the terms screen on the way to the
        // login screen.
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
    }

    @Test
    public void noPlanAsksToActivateOne() {
        // planId 0 creates the user without a plan, so the server sends subscription_data as JSON
        // null.
        Activity noPlan = SubscriptionsTest.subscriptionsScreen(0, 0);
        noPlan.findViewById(R.id.btn_startApp).performClick();
        assertEquals(noPlan.getString(R.string.Subscriptions), AppHost.dialogTitle());
        // A null here means clicking Start launched no activity.
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void graceStillOpensMap() {
        // The plan starts 33 days back, and the server counts used days as whole days elapsed
        // (floorDiv by a day), so it reports the plan's days minus 33 as remaining. The app turns
        // that number into the grace text asserted below.
        Activity grace = SubscriptionsTest.subscriptionsScreen(2, System.currentTimeMillis() - 33 * SubscriptionsTest.DAY);
        assertEquals("Plan expired: 4 grace days left", SubscriptionsTest.text(grace, R.id.tv_plan));
        grace.findViewById(R.id.btn_startApp).performClick();
        assertEquals(ActivityMain.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pastGraceIsSuspended() {
        // Seven days later than in the grace case, the same plan is past its grace period, so
        // Start only shows a toast.
        Activity suspended = SubscriptionsTest.subscriptionsScreen(2, System.currentTimeMillis() - 40 * SubscriptionsTest.DAY);
        suspended.findViewById(R.id.btn_startApp).performClick();
        assertEquals(suspended.getString(R.string.Plan_Expired_Service_suspended), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void noDeviceLeftExitsAndLogsOut() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        AppHost.SERVER.setPlan("driver@example.com", 2, System.currentTimeMillis());
        // Logging in with another device id first adds that device to the user's set. The screen's
        // own log-in then adds this device, so the server counts both against the plan's
        // max_devices when it computes devices_remaining.
        APIV4Wrapper.login("driver@example.com", "secret", "another-device");
        // With -1, neither addUser nor setPlan runs, so the account, plan and extra device made
        // above are kept.
        Activity noDevice = SubscriptionsTest.subscriptionsScreen(-1, 0);
        assertEquals(View.VISIBLE, noDevice.findViewById(R.id.ll_noMoreDevicesAvailable).getVisibility());
        noDevice.findViewById(R.id.btn_startApp).performClick();
        assertEquals(noDevice.getString(R.string.Exit_from_app), AppHost.dialogTitle());
        // Confirming the exit dialog is expected to log out, which clears the stored user name,
        // and to restart at the splash.
        SubscriptionsTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(LorneZoApp.getPreferenceString("KEY_USERNAME", null));
        assertEquals(ActivitySplash.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
