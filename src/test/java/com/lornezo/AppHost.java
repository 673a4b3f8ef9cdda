package com.lornezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** The host's part for the start class and the tests: start screens as the launcher and the OS do. */
public final class AppHost {

    /** The API server stand-in on a free loopback port; the app's base URL points at it. */
    public static final ApiServer SERVER = startServer();

    /**
     * In start order, so closeAll can take them down newest first. recreate and returnResult find
     * their controller here.
     */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    private AppHost() {
    }

    /** Leaves every screen started so far, newest first, as the OS does when the task closes. */
    public static void closeAll() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = STARTED.get(i);
            // Only screens still alive go through pause, stop and destroy. Ones the app already
            // finished are left alone.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
        // Runs the work that the teardown posted.
        idle(0);
    }

    private static ApiServer startServer() {
        try {
            // Port 0 lets the system choose a free port.
            ApiServer server = new ApiServer(0);
            // Set while the class loads, before the app reads its base URL. AppHost must be
            // touched before the app makes its first request.
            System.setProperty("lornezo.api.url", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock timeout, since background threads need real time to answer.
        long end = System.currentTimeMillis() + 10000;
        // A condition that already holds returns without running the looper at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass runs the main looper and then sleeps 20 ms, so network threads can
            // progress and post their results.
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the app has asked the API server for this path (with any query). */
    public static boolean asked(String path) {
        // A prefix match: any query, or a longer path starting with this one, counts too.
        return SERVER.requests().stream().anyMatch(r -> r.startsWith(path));
    }

    /** The last request the app sent for this path, its query decoded, or null. */
    public static String lastRequest(String path) {
        List<String> found = SERVER.requests();
        // Searched newest first. Decoding lets tests compare with plain text such as "&latitude=".
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).startsWith(path)) return java.net.URLDecoder.decode(found.get(i), java.nio.charset.StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The title of the alert dialog shown last, or "" when none was shown. */
    public static String dialogTitle() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // An empty string rather than null, so callers can compare with equals at any time.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The message of the alert dialog shown last. */
    public static String dialogMessage() {
        return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The next activity that the app asks to start, waiting for background work to ask for it. */
    public static Intent waitForStarted() {
        // A one-element array lets the lambda hand out the intent. Each nextStarted call takes the
        // intent off the queue.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    public static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static Activity launch() {
        return start(launcherIntent());
    }

    /** Starts the activity that the intent names, as the OS does, and lets the main looper run. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            STARTED.add(controller);
            idle(0);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity that the app asked to start, or null. */
    public static Intent nextStarted() {
        // Robolectric removes the intent it returns. A second call gives the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next activity that the app asked for. */
    public static Activity startNext() {
        Intent intent = nextStarted();
        return intent == null ? null : start(intent);
    }

    /**
     * Lets the main looper run for this long. Time passes while the main thread works, so a task
     * that posts itself again at once (the alert's marker bounce) stops when its time is up, as on
     * a device.
     */
    public static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            // Runs every due task. After every 50 tasks the clock moves on one 16 ms frame, so a
            // task that reposts itself sees time pass.
            for (int run = 1; !looper.isIdle(); run++) {
                looper.runOneTask();
                if (run % 50 == 0) ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            }
            long left = end - SystemClock.uptimeMillis();
            // With millis = 0 the loop returns after the first drain, without moving the clock.
            if (left <= 0) return;
            // Moves at most one 16 ms frame at a time, so delayed tasks come due near their set
            // time and in order.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** Hands a finished activity's result back to the one that started it for a result, which resumes. */
    public static void returnResult(Activity caller, Activity callee) {
        // Takes the intent the caller started for a result, so the result matches its request
        // code.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> controller = STARTED.stream().filter(c -> c.get() == caller).findFirst().orElse(null);
        // Pausing before the result and resuming after it follows the order the OS uses, with the
        // result handled before onResume.
        if (controller != null) controller.pause();
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        if (controller != null) controller.resume();
        idle(0);
    }

    /** Recreates the activity as the OS does on rotation, and returns the new one. */
    public static Activity recreate(Activity activity) {
        // Only works for activities started through this class; any other throws.
        ActivityController<? extends Activity> controller = STARTED.stream().filter(c -> c.get() == activity).findFirst().get();
        controller.recreate();
        idle(0);
        return controller.get();
    }

    /** The screen as a tree of views: class, id, text and visibility. */
    public static String dump(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        // A GONE view is left out together with all its children. An INVISIBLE one is listed and
        // marked.
        if (view.getVisibility() == View.GONE) return;
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() == View.INVISIBLE) out.append(" (invisible)");
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
