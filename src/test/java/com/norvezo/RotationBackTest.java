/*
 * Drives MainActivity under Robolectric through AppDriver to check what survives recreation and
 * what the back key does. One test recreates the activity on the results page and expects a new
 * results fragment with the same ten rows in the same order, while the TaskFragment, its alert
 * waiter thread and its search task stay the same objects. Another goes to favorites and back
 * twice and counts the ListCollapseObserver registrations on the results adapter. The last walks
 * back from the filter panel to home to a finishing activity, then expects the alert waiter and
 * task queue threads to stop.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Observable;
import android.widget.BaseExpandableListAdapter;

import app.filters.TaskQueueThread;
import app.search.FavoritesFragment;
import app.search.HomeFragment;
import app.search.ListCollapseObserver;
import app.search.MainResultsFragment;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tasks.TaskFragment;

/**
 * Rotation (recreation) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationBackTest {
    /**
     * JUnit runs this after every test, also after a failed assertion, so AppDriver.finish() runs
     * before the next test either way.
     */
    @After
    public void finish() {
        AppDriver.finish();
    }

    @Test
    public void recreatedResultsPageKeepsItsListAndTheTaskFragment() {
        MainActivity activity = AppDriver.home();
        MainResultsFragment results = NearMeSearchTest.locate(activity);
        // The first row's uid is kept to prove after recreation that the rows come back in the
        // same order, not only in the same number.
        String first = ((app.filters.GasStation) results.resultsAdapter.getGroup(0)).uid;
        TaskFragment tasks = activity.taskFragment;
        ActivityController<MainActivity> controller = AppDriver.launched.get(0);
        // Robolectric destroys this activity and builds a new one from its saved state, as a
        // rotation would; controller.get() then returns the new instance.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertTrue(AppDriver.until(() -> AppDriver.page(recreated) instanceof MainResultsFragment && AppDriver.page(recreated).getView() != null));
        MainResultsFragment restored = (MainResultsFragment) AppDriver.page(recreated);
        // A different fragment object shows the page was rebuilt, so the matching rows come from
        // restored state rather than from a reused fragment.
        assertTrue(restored != results);
        assertEquals(10, restored.resultsAdapter.getGroupCount());
        assertEquals(first, ((app.filters.GasStation) restored.resultsAdapter.getGroup(0)).uid);
        assertSame(tasks, recreated.taskFragment);
        assertTrue(tasks.alertManager.waiter.isAlive());
        // The rebuilt page must point at the same search task that the surviving task fragment
        // holds, not one of its own.
        assertSame(tasks.searchTask, restored.loadingSearch);
    }

    @Test
    public void backFromFavoritesLeavesOneCollapseObserverOnTheResults() throws Exception {
        MainActivity activity = AppDriver.home();
        MainResultsFragment results = NearMeSearchTest.locate(activity);
        // Two round trips: if each return to the page added an observer and none were removed, the
        // count below would be three, not one.
        for (int i = 0; i < 2; i++) {
            results.getView().findViewById(R.id.pages_results_favorites).performClick();
            // While favorites shows, the results fragment stays in the back stack but loses its
            // view, which is why getView() must be null here.
            assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof FavoritesFragment && results.getView() == null));
            activity.onBackPressed();
            assertTrue(AppDriver.until(() -> AppDriver.page(activity) == results && results.getView() != null));
        }
        // DataSetObservable offers no count, so the adapter's private observer list is read by
        // reflection; a missing field fails the test with NoSuchFieldException.
        Field observable = BaseExpandableListAdapter.class.getDeclaredField("mDataSetObservable");
        Field observers = Observable.class.getDeclaredField("mObservers");
        observable.setAccessible(true);
        observers.setAccessible(true);
        int collapsing = 0;
        for (Object observer : (List<?>) observers.get(observable.get(results.resultsAdapter))) {
            // Only ListCollapseObserver instances count; any other observers on the adapter are
            // ignored.
            if (observer instanceof ListCollapseObserver) collapsing++;
        }
        assertEquals(1, collapsing);
    }

    @Test
    public void backClosesThePanelThenLeavesThePageAndFinishingStopsTheThreads() throws Exception {
        MainActivity activity = AppDriver.home();
        NearMeSearchTest.locate(activity);
        MainResultsFragment results = (MainResultsFragment) AppDriver.page(activity);
        results.getView().findViewById(R.id.pages_results_filter).performClick();
        // Opening the filter puts a child fragment in the panel layout, and the first back must
        // remove it.
        assertTrue(AppDriver.until(() -> results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) != null));
        activity.onBackPressed();
        // This wait is not asserted itself; the assertNull below reports a panel that stays open.
        AppDriver.until(() -> results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) == null);
        assertNull(results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout));
        // The page is unchanged, so the first back was spent on the panel alone.
        assertSame(results, AppDriver.page(activity));
        activity.onBackPressed();
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof HomeFragment));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Kept before finishing so the threads can still be reached after teardown.
        TaskFragment tasks = activity.taskFragment;
        AppDriver.finish();
        // Each join waits at most two seconds, so a thread that keeps running fails the asserts
        // below instead of hanging the test.
        tasks.alertManager.waiter.join(2000);
        ((TaskQueueThread) tasks.dispatcher.taskQueue).join(2000);
        assertFalse(tasks.alertManager.waiter.isAlive());
        assertFalse(((TaskQueueThread) tasks.dispatcher.taskQueue).isAlive());
    }
}
