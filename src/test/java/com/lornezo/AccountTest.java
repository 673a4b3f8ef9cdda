/*
 * Drives the account screens through Robolectric. Each test resets the shared API server and sets
 * preferences, then launches the app through AppHost. It types into fields by view id, clicks, and
 * waits on the main looper for a toast, a dialog or a started intent. Last it checks which paths
 * reached the server and what was stored. The helpers build on each other: loginScreen launches
 * and starts the screen asked for next, registerScreen clicks through from it, and logIn and
 * register fill the fields and click without waiting, so callers must wait themselves.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lornezo.activities.ActivitySubscriptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Register, log in, auto-login and forgot password, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void termsAccepted() throws Exception {
        // SERVER is one static instance for the whole run, so it is reset before each test;
        // otherwise a user added with addUser in one test could still be there in the next.
        AppHost.SERVER.reset();
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
        // The token that the push service handed over at install.
        LorneZoApp.setPreferenceString("KEY_GCM_REGISTRATION_ID", "token-7");
    }

    /**
     * launch starts the launcher activity, and idle(3600) lets 3600 ms of main-looper time pass so
     * work posted with a delay in that window has run. startNext then starts whatever activity was
     * asked for, or returns null if none was.
     */
    static Activity loginScreen() {
        AppHost.launch();
        AppHost.idle(3600);
        return AppHost.startNext();
    }

    /**
     * The id must name an EditText in this activity: a view of another type throws
     * ClassCastException, and a missing id gives a NullPointerException on setText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void logIn(Activity login, String email, String password) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static Activity registerScreen() {
        Activity activity = loginScreen();
        // The click leaves the same activity on screen, so the email, password and repeat fields
        // that register fills are looked up on this one; idle(0) runs the work the click posted.
        activity.findViewById(R.id.btn_register).performClick();
        AppHost.idle(0);
        return activity;
    }

    private static void register(Activity activity, String email, String password, String repeat) {
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, password);
        type(activity, R.id.et_passwordRepeat, repeat);
        // Reuses the btn_register id that registerScreen clicked to open the form.
        activity.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registerActivatesFreePlanAndOpensSubscriptions() {
        Activity activity = registerScreen();
        // Turning the phone keeps the register screen and what was typed.
        type(activity, R.id.et_email, "new@example.com");
        // recreate returns a new instance, so the variable must be reassigned; the old activity is
        // destroyed and its views no longer count.
        activity = AppHost.recreate(activity);
        assertEquals("new@example.com", ((EditText) activity.findViewById(R.id.et_email)).getText().toString());
        register(activity, "new@example.com", "secret", "secret");

        Intent next = AppHost.waitForStarted();
        assertEquals(ActivitySubscriptions.class.getName(), next.getComponent().getClassName());
        // Only checks that each path was asked for at some point, not the order of the calls.
        assertTrue(AppHost.asked("user/register") && AppHost.asked("user/activate_free_subs") && AppHost.asked("user/push"));
        assertEquals("Free", LorneZoApp.getConfiguration().getUserSubscription().getName());
        assertEquals("new@example.com", LorneZoApp.getPreferenceString("KEY_USERNAME", null));
    }

    @Test
    public void registerRefusesBadInputAndTakenEmail() {
        Activity activity = registerScreen();
        register(activity, "not-an-email", "secret", "secret");
        // Read at once with no wait, so this toast, and the one for the mismatched passwords, must
        // be raised during the click itself.
        assertEquals(activity.getString(R.string.Invalid_email_address), ShadowToast.getTextOfLatestToast());
        register(activity, "new@example.com", "secret", "other");
        assertEquals(activity.getString(R.string.The_two_passwords_do_not_match), ShadowToast.getTextOfLatestToast());

        AppHost.SERVER.addUser("taken@example.com", "pw", true);
        register(activity, "taken@example.com", "secret", "secret");
        // Unlike the two checks above, this text is a literal rather than a string resource, and
        // it only appears after waiting.
        AppHost.waitFor(() -> "This e-mail address is already registered".equals(ShadowToast.getTextOfLatestToast()));
        // nextStarted returns null when no screen was asked for, so a refused registration must
        // not open Subscriptions.
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void logInStoresSessionAndOpensSubscriptions() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        Activity login = loginScreen();
        logIn(login, "driver@example.com", "secret");

        Intent next = AppHost.waitForStarted();
        assertEquals(ActivitySubscriptions.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHost.asked("user/push"));
        assertTrue(LorneZoApp.getConfiguration().getSessionId() != null);
        assertEquals("secret", LorneZoApp.getPreferenceString("KEY_PASSWORD", null));
    }

    @Test
    public void wrongPasswordShowsServerTextAndStoresNothing() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        Activity login = loginScreen();
        logIn(login, "driver@example.com", "wrong");

        AppHost.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(LorneZoApp.getPreferenceString("KEY_USERNAME", null));
        assertNull(LorneZoApp.getConfiguration().getSessionId());
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void nextStartLogsInAutomatically() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        logIn(loginScreen(), "driver@example.com", "secret");
        AppHost.waitForStarted();
        // Reloads the saved configuration before launching again, so the second launch works from
        // what the first login stored.
        LorneZoApp.loadSavedConfiguration();

        Activity login = loginScreen();
        assertTrue(login.getIntent().getBooleanExtra("KEY_AUTO_LOGIN", false));
        Intent next = AppHost.waitForStarted();
        assertEquals(ActivitySubscriptions.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordForKnownAndUnknownEmail() {
        AppHost.SERVER.addUser("driver@example.com", "secret", true);
        Activity login = loginScreen();
        type(login, R.id.et_email, "driver@example.com");
        login.findViewById(R.id.tv_forgotPassword).performClick();
        // dialogTitle gives "" while no alert dialog exists, so the wait keeps running until the
        // dialog appears or ten seconds pass.
        AppHost.waitFor(() -> login.getString(R.string.Email_sent).equals(AppHost.dialogTitle()));

        type(login, R.id.et_email, "nobody@example.com");
        login.findViewById(R.id.tv_forgotPassword).performClick();
        AppHost.waitFor(() -> "Unknown e-mail address".equals(ShadowToast.getTextOfLatestToast()));
    }
}
