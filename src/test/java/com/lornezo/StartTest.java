/*
 * Follows the first screens of the app: the splash, the terms screen on a first start, and the
 * login screen with its register fragment. Tests hand the terms activity's result back to the
 * splash with AppHost.returnResult. They run pending work with AppHost.idle before reading which
 * activity was started next.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.lornezo.activities.ActivityLoginRegister;
import com.lornezo.activities.ActivityTOS;
import com.lornezo.fragments.account.FragmentLogin;
import com.lornezo.fragments.account.FragmentRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start job: splash, terms, login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Tells login and register apart by the fragment in the container; the cast throws if the
     * activity is not an ActivityLoginRegister.
     */
    private static Fragment shown(Activity activity) {
        return ((ActivityLoginRegister) activity).getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    @Test
    public void firstStartShowsTermsThenAcceptOpensLogin() {
        Activity splash = AppHost.launch();
        AppHost.idle(3600);
        Activity tos = AppHost.startNext();
        assertTrue(tos instanceof ActivityTOS);

        // Accept only finishes the terms activity. Its result reaches the splash through
        // returnResult, and the splash needs another idle before it starts the login screen.
        tos.findViewById(R.id.btn_accept).performClick();
        assertTrue(tos.isFinishing());
        AppHost.returnResult(splash, tos);
        AppHost.idle(3600);

        Activity login = AppHost.startNext();
        assertTrue(login instanceof ActivityLoginRegister);
        assertTrue(shown(login) instanceof FragmentLogin);
        // The splash is expected to finish once it has started the login screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declineClosesTheApp() {
        Activity splash = AppHost.launch();
        AppHost.idle(3600);
        Activity tos = AppHost.startNext();
        tos.findViewById(R.id.btn_decline).performClick();
        // The result is returned without any idle, and the splash is expected to finish at once
        // and start nothing, which closes the app.
        AppHost.returnResult(splash, tos);

        assertTrue(splash.isFinishing());
        assertEquals(null, AppHost.nextStarted());
    }

    @Test
    public void laterStartGoesToLoginAndRegisterBackReturnsToLogin() {
        // With the terms already accepted, the splash goes straight to the login screen.
        LorneZoApp.setPreferenceBoolean("KEY_IS_TOS_ACCEPTED", true);
        AppHost.launch();
        AppHost.idle(3600);
        Activity login = AppHost.startNext();
        assertTrue(shown(login) instanceof FragmentLogin);

        login.findViewById(R.id.btn_register).performClick();
        // idle(0) runs the queued fragment transaction, so the register fragment is in the
        // container before the check.
        AppHost.idle(0);
        assertTrue(shown(login) instanceof FragmentRegister);
        // The first back pops the register fragment; the second, with only login left, finishes
        // the activity.
        login.onBackPressed();
        AppHost.idle(0);
        assertTrue(shown(login) instanceof FragmentLogin);
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
