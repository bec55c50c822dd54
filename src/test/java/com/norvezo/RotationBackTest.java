package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.filters.TaskQueueThread;
import app.search.HomeFragment;
import app.search.MainResultsFragment;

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
    @After
    public void finish() {
        AppDriver.finish();
    }

    @Test
    public void recreatedResultsPageKeepsItsListAndTheTaskFragment() {
        MainActivity activity = AppDriver.home();
        MainResultsFragment results = NearMeSearchTest.locate(activity);
        String first = ((app.filters.GasStation) results.resultsAdapter.getGroup(0)).uid;
        TaskFragment tasks = activity.taskFragment;
        ActivityController<MainActivity> controller = AppDriver.launched.get(0);
        controller.recreate();
        MainActivity recreated = controller.get();
        assertTrue(AppDriver.until(() -> AppDriver.page(recreated) instanceof MainResultsFragment && AppDriver.page(recreated).getView() != null));
        MainResultsFragment restored = (MainResultsFragment) AppDriver.page(recreated);
        assertTrue(restored != results);
        assertEquals(10, restored.resultsAdapter.getGroupCount());
        assertEquals(first, ((app.filters.GasStation) restored.resultsAdapter.getGroup(0)).uid);
        assertSame(tasks, recreated.taskFragment);
        assertTrue(tasks.alertManager.waiter.isAlive());
        assertSame(tasks.searchTask, restored.loadingSearch);
    }

    @Test
    public void backClosesThePanelThenLeavesThePageAndFinishingStopsTheThreads() throws Exception {
        MainActivity activity = AppDriver.home();
        NearMeSearchTest.locate(activity);
        MainResultsFragment results = (MainResultsFragment) AppDriver.page(activity);
        results.getView().findViewById(R.id.pages_results_filter).performClick();
        assertTrue(AppDriver.until(() -> results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) != null));
        activity.onBackPressed();
        AppDriver.until(() -> results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) == null);
        assertNull(results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout));
        assertSame(results, AppDriver.page(activity));
        activity.onBackPressed();
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof HomeFragment));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        TaskFragment tasks = activity.taskFragment;
        AppDriver.finish();
        tasks.alertManager.waiter.join(2000);
        ((TaskQueueThread) tasks.dispatcher.taskQueue).join(2000);
        assertFalse(tasks.alertManager.waiter.isAlive());
        assertFalse(((TaskQueueThread) tasks.dispatcher.taskQueue).isAlive());
    }
}
