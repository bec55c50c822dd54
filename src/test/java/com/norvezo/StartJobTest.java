/*
 * Runs the app's start under Robolectric against StubServers and checks the loading page and its
 * server alert. The alert text from the alerts server shows on the loading page, which is held for
 * ten seconds even after the search task exists; then the home page opens and the first analytics
 * hit is the Splash screen. Closing the alert records its text in the AppPrefs preferences, so a
 * later start with the same text shows no alert while a new text does. A failed alert fetch goes
 * straight home with no last alert.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.search.HomeFragment;
import app.search.LoadingFragment;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StubServers;

/**
 * Start: the loading page, the filters loading and the server alert.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @After
    public void finish() {
        AppDriver.finish();
    }

    /**
     * True only when the current page has a view holding a visible alert body; between pages, or
     * on a page without the alert, it gives false.
     */
    static boolean alertShown(MainActivity activity) {
        View page = AppDriver.page(activity).getView();
        View body = page == null ? null : page.findViewById(R.id.pages_loading_alert_body);
        return body != null && body.getVisibility() == View.VISIBLE;
    }

    @Test
    public void alertShowsForTenSecondsThenHomeOpens() {
        MainActivity activity = AppDriver.start("Station maintenance tonight").get();
        View page = AppDriver.page(activity).getView();
        assertTrue(AppDriver.page(activity) instanceof LoadingFragment);
        assertEquals(activity.getString(R.string.pages_loading_search_default),
                ((TextView) page.findViewById(R.id.pages_loading_title)).getText().toString());
        assertTrue(AppDriver.until(() -> alertShown(activity)));
        assertEquals("Station maintenance tonight",
                ((TextView) page.findViewById(R.id.pages_loading_alert_message)).getText().toString());
        // The alert text must come from a request whose form has functionCall set to
        // get_welcome_msg.
        assertEquals("get_welcome_msg", StubServers.form(StubServers.lastRequest(StubServers.ALERTS)[2]).get("functionCall"));
        // the filters are loaded, yet the alert keeps the page for its 10 s
        assertTrue(AppDriver.until(() -> activity.taskFragment.searchTask != null));
        // Once the search task exists, more steps run and the loading page must still show: loaded
        // filters alone do not end the alert's hold.
        AppDriver.steps(200, 1);
        assertTrue(AppDriver.page(activity) instanceof LoadingFragment);
        // The longer wait, 50 against the default, covers the rest of the ten seconds.
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof HomeFragment, 50));
        // "&cd" is the screen-name parameter of an analytics hit.
        Map<String, String> splash = ((CFNApplication) activity.getApplication()).tracker.hits.get(0);
        assertEquals("Splash", splash.get("&cd"));
    }

    /** Runs the app until the home page or the alert shows; true when the alert showed. */
    static boolean startShowsAlert(String text) {
        MainActivity activity = AppDriver.start(text).get();
        // Stops at whichever comes first, so a start that goes home without the alert returns
        // false without waiting out the whole limit.
        assertTrue(AppDriver.until(() -> alertShown(activity) || AppDriver.page(activity) instanceof HomeFragment, 20));
        return alertShown(activity);
    }

    @Test
    public void dismissedAlertStaysHiddenUntilItsTextChanges() {
        MainActivity activity = AppDriver.start("Closed Sunday").get();
        assertTrue(AppDriver.until(() -> alertShown(activity)));
        AppDriver.page(activity).getView().findViewById(R.id.pages_loading_alert_close).performClick();
        // Checked with no wait: the close click hides the alert at once.
        assertFalse(alertShown(activity));
        assertEquals("Closed Sunday", activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("pref_last_alert_dismissed_message", ""));
        // Dismissal also stores a second, non-empty value beside the message.
        assertFalse(activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("pref_last_alert_dismissed", "").isEmpty());
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof HomeFragment, 20));

        // The preferences persist across these starts, so only the dismissed text stays hidden.
        assertFalse(startShowsAlert("Closed Sunday"));
        assertTrue(startShowsAlert("Open again"));
    }

    @Test
    public void failedAlertFetchGoesHome() {
        StubServers.reset();
        // The text is set but the alerts server is down, so it must never reach the page.
        StubServers.alertText = "never seen";
        StubServers.alertsDown = true;
        MainActivity activity = AppDriver.launch().get();
        assertTrue(AppDriver.until(() -> alertShown(activity) || AppDriver.page(activity) instanceof HomeFragment));
        assertTrue(AppDriver.page(activity) instanceof HomeFragment);
        assertNull(activity.getLastAlert());
    }
}
