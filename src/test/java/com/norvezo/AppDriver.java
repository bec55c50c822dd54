package com.norvezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import servers.StubServers;

/**
 * Drives the app as the host would: starts MainActivity with the server stand-ins and runs the
 * main looper one task at a time (the loading page polls by posting itself again), while the
 * app's own threads run for real.
 */
public final class AppDriver {
    public static ActivityController<MainActivity> start(String alertText) {
        // Installed and then reset, so stubs and requests left by an earlier test are gone;
        // alertText is set after the reset so the reset cannot clear it.
        StubServers.install();
        StubServers.reset();
        StubServers.alertText = alertText;
        return launch();
    }

    /**
     * Starts MainActivity with the server stand-ins as they are set.
     */
    public static ActivityController<MainActivity> launch() {
        StubServers.install();
        // Held until the activity is up, so that setup()'s idling does not meet the loading
        // page's polling, which posts itself again until the filters and the alert are in.
        StubServers.held = true;
        // setup() creates, starts and resumes the activity and idles the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StubServers.held = false;
        // Recorded so that finish() can destroy it after the test.
        launched.add(controller);
        return controller;
    }

    static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /**
     * Destroys what the test started (a test class calls it @After), so no thread or polling
     * page of one test posts into the next.
     */
    public static void finish() {
        for (ActivityController<MainActivity> controller : launched) {
            // Controllers a test already destroyed are skipped, so each is destroyed only once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The list is static and outlives the test, so it is emptied for the next one.
        launched.clear();
    }

    /**
     * Starts the app and runs it until the home page shows.
     */
    public static MainActivity home() {
        MainActivity activity = start(null).get();
        // A 20 ms step lets the loading page's delayed polling come due sooner.
        until(() -> page(activity) instanceof app.search.HomeFragment && page(activity).getView() != null, 20);
        return activity;
    }

    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Runs main-looper tasks one by one, moving the clock by stepMillis after each, until done
     * holds; false after 20 s of real time.
     */
    public static boolean until(BooleanSupplier done, long stepMillis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline uses real time, because the shadow clock is moved by this loop itself.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // An idle main looper means the work is on the app's own threads; a short real sleep
            // gives them time to post back.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return false;
                }
            } else {
                looper.runOneTask();
            }
            // The clock moves even while idle, so tasks posted with a delay eventually come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMillis));
        }
        return true;
    }

    public static boolean until(BooleanSupplier done) {
        return until(done, 1);
    }

    /**
     * Runs count main-looper tasks (or waits while there are none), moving the clock by
     * stepMillis after each.
     */
    public static void steps(int count, long stepMillis) {
        // An array, so that the lambda can count down. done is checked before each task: a count
        // of 3 is checked as 3, 2, 1 (three tasks run) and then 0 stops. The 20 s cap of until
        // still applies.
        int[] left = { count };
        until(() -> left[0]-- <= 0, stepMillis);
    }

    /**
     * The shown texts of a view tree, one per line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews with text are printed; children are still walked, but under a
        // hidden parent isShown is false.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
