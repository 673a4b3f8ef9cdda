/*
 * Checks the subscriptions screen reached after logging in: the plan line, the list of plans and
 * buy block, Start and the lite version, the plan detail with its Google Play purchase, account
 * deletion, and the contact links. The static helpers are shared with StartAppGateTest.
 * subscriptionsScreen sets up the account on AppHost.SERVER, logs in through AccountTest and waits
 * for the screen. text reads a TextView, and clickDialogButton presses a button on the latest
 * AlertDialog.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lornezo.activities.ActivityMain;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.fragments.subscriptions.FragmentSubscriptionDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The subscriptions screen against the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * One day in milliseconds, used to place a plan's start a given number of days in the past.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Before
    public void termsAccepted() throws Exception {
        // The server is rebuilt from data.json before each test, dropping users, sessions, logged
        // requests, reported points and votes.
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
    }

    /** Logs in as a user with the given plan (0: none; -1: the user exists already) and opens the subscriptions screen. */
    static Activity subscriptionsScreen(int planId, long planStart) {
        // With -1, neither call runs, so a plan and devices the caller set up beforehand stay as
        // they are.
        if (planId >= 0) AppHost.SERVER.addUser("driver@example.com", "secret", true);
        if (planId > 0) AppHost.SERVER.setPlan("driver@example.com", planId, planStart);
        AccountTest.logIn(AccountTest.loginScreen(), "driver@example.com", "secret");
        // The log-in is expected to start the subscriptions screen. Its intent is taken with
        // waitForStarted and started here to get the activity.
        Activity activity = AppHost.start(AppHost.waitForStarted());
        // The tests treat the visible lifetime-subscription block as the sign that the screen has
        // finished loading.
        AppHost.waitFor(() -> activity.findViewById(R.id.ll_new_life_time_subscription).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickDialogButton(int which) {
        // Takes the most recently shown AlertDialog, so a test must open the dialog right before
        // calling this. idle(0) then runs whatever the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        AppHost.idle(0);
    }

    @Test
    public void showsPlanStatusRowsAndBuyBlock() {
        Activity activity = subscriptionsScreen(3, System.currentTimeMillis());
        assertEquals("driver@example.com", text(activity, R.id.tv_email));
        // The plan starts now, so floorDiv of the elapsed time gives 0 used days and the line
        // shows the plan's full length, here 366.
        assertEquals("One year: 366 days left", text(activity, R.id.tv_plan));
        ViewGroup rows = activity.findViewById(R.id.ll_subscriptions);
        // The server lists every plan of data.json except the free one (id 1), in file order; four
        // rows are expected.
        assertEquals(4, rows.getChildCount());
        assertEquals("$2.99", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_price)).getText().toString());
        assertEquals("$59.99", text(activity, R.id.tvPurchasePrice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBuy).getVisibility());
    }

    @Test
    public void startAppWithValidPlanOpensMap() {
        Activity activity = subscriptionsScreen(2, System.currentTimeMillis());
        activity.findViewById(R.id.btn_startApp).performClick();
        assertEquals(ActivityMain.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void liteVersionActivatesOnceThenShowsServerMessage() {
        Activity activity = subscriptionsScreen(0, 0);
        activity.findViewById(R.id.btn_startLiteVersion).performClick();
        // Activation goes through the server, so the test waits for the confirmation dialog
        // instead of checking for it at once.
        AppHost.waitFor(() -> activity.getString(R.string.Free_subscription).equals(AppHost.dialogTitle()));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ActivitySplash.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // Reopening the login screen is expected to lead back to the subscriptions screen without
        // another log-in. The server now holds the free plan, and its free_subscription status has
        // dropped from 1 to 0.
        AppHost.start(AccountTest.loginScreen().getIntent());
        Activity again = AppHost.start(AppHost.waitForStarted());
        AppHost.waitFor(() -> again.findViewById(R.id.ll_new_life_time_subscription).getVisibility() == View.VISIBLE);
        assertTrue(text(again, R.id.tv_plan).startsWith("Free: 30 days left"));
        // With the free subscription used, the lite button is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.btn_startLiteVersion).getVisibility());
    }

    @Test
    public void planDetailBuysNothingUnlessAPurchaseIsSet() {
        Activity activity = subscriptionsScreen(2, System.currentTimeMillis());
        ((ViewGroup) activity.findViewById(R.id.ll_subscriptions)).getChildAt(1).performClick();
        // Row 1 is the second paid plan in data.json order; its detail replaces the list in the
        // activity's container.
        AppHost.idle(500);
        assertTrue(((ActivitySubscriptions) activity).getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof FragmentSubscriptionDetail);
        assertEquals("$19.99", text(activity, R.id.tv_price));
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_options)).getChildCount() > 3);

        activity.findViewById(R.id.btn_googlePlay).performClick();
        AppHost.idle(100);
        // With no purchase set on BillingClient, pressing Google Play sends no user/google_iap
        // request.
        assertFalse(AppHost.asked("user/google_iap"));

        // Once a purchased one-year product is set, the app sends it to user/google_iap. The
        // server always answers that request with an error, and the app shows the error's
        // description as a toast.
        BillingClient.setNextPurchase(new Purchase("{\"productId\":\"com.lornezo.oneyear\"}", "sig", Purchase.PurchaseState.PURCHASED));
        activity.findViewById(R.id.btn_googlePlay).performClick();
        AppHost.waitFor(() -> "The purchase could not be verified".equals(ShadowToast.getTextOfLatestToast()));
        // The failed verification leaves the account on its plan 2, named One month.
        assertEquals("One month", LorneZoApp.getConfiguration().getUserSubscription().getName());
    }

    @Test
    public void deleteAccountLogsOutAndRestarts() {
        Activity activity = subscriptionsScreen(2, System.currentTimeMillis());
        activity.findViewById(R.id.iv_delete).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // On the server, user/remove_device drops this device from the user's set and removes the
        // session.
        AppHost.waitFor(() -> AppHost.asked("user/remove_device"));
        assertEquals(ActivitySplash.class.getName(), AppHost.waitForStarted().getComponent().getClassName());
        assertNull(LorneZoApp.getPreferenceString("KEY_USERNAME", null));
    }

    @Test
    public void unverifiedLinkPhoneAndDonate() {
        Activity activity = subscriptionsScreen(2, System.currentTimeMillis());
        activity.findViewById(R.id.tv_emailUnverified).performClick();
        assertEquals(activity.getString(R.string.E_mail_unverified), AppHost.dialogTitle());
        activity.findViewById(R.id.ll_phoneSubscriptions).performClick();
        // The phone row starts a dial intent and donate starts a view intent; only the actions are
        // checked, not their data.
        assertEquals(Intent.ACTION_DIAL, AppHost.nextStarted().getAction());
        activity.findViewById(R.id.btn_donate).performClick();
        assertEquals(Intent.ACTION_VIEW, AppHost.nextStarted().getAction());
    }
}
