package com.lornezo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: LorneZoApp, then the launcher activity, then each screen the
 * app asks for, printing every screen it reaches. On the terms screen it presses Accept, as a user
 * would, so that the start goes on to the login screen. The app's API is the server stand-in
 * (stubs/apiserver) on a loopback port.
 */
public class Start {

    /**
     * Run goes through JUnitCore so that RobolectricTestRunner sets up the Android runtime;
     * Android classes can't run from a plain main.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when every test passed and 1 otherwise, so a calling script
        // can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            System.out.println("API server stand-in: " + AppHost.SERVER.url());
            Activity splash = AppHost.launch();
            System.out.println(AppHost.dump(splash));
            AppHost.idle(3600);
            Activity screen = AppHost.startNext();
            if (screen != null && screen.getClass().getSimpleName().equals("ActivityTOS")) {
                System.out.println(AppHost.dump(screen));
                screen.findViewById(R.id.btn_accept).performClick();
                AppHost.returnResult(splash, screen);
                AppHost.idle(3600);
                screen = AppHost.startNext();
            }
            // Null means the app started no screen after the last one reached.
            System.out.println(screen == null ? "(no further screen)" : AppHost.dump(screen));
        }
    }
}
