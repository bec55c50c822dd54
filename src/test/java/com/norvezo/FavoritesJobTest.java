/*
 * Tests the favorites flow. One test adds a station from the results, restarts the app and checks
 * that the favorites page lists it before removing it with OK. withFavorite writes a favorite
 * straight into the AppPrefs preferences and restarts the app, which lets the other tests check
 * that a later search refreshes the saved copy and that Cancel keeps it. Because each restart
 * finishes the old activity and calls AppDriver.finish before home(), only the shared preferences
 * carry state from one launch to the next.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.filters.GasStation;
import app.search.FavoritesFragment;
import app.search.MainResultsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servers.StubServers;

/**
 * Favorites: added from the results, kept across a restart, removed after confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    /**
     * Destroys every activity launched during the test, including ones from restarts, so none
     * posts into the next test.
     */
    @After
    public void finish() {
        AppDriver.finish();
    }

    /**
     * Returns null while the current page has no view yet, so until conditions can poll it without
     * a NullPointerException.
     */
    static View find(MainActivity activity, int id) {
        View page = AppDriver.page(activity).getView();
        return page == null ? null : page.findViewById(id);
    }

    /** Opens the favorites page from the home page and returns its list. */
    static ExpandableListView openFavorites(MainActivity activity) {
        find(activity, R.id.pages_home_favorites).performClick();
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof FavoritesFragment && find(activity, R.id.pages_favorites_list) != null));
        // The result is not asserted, so an empty favorites list still returns after the wait and
        // lets the empty-state checks run.
        AppDriver.until(() -> ((ExpandableListView) find(activity, R.id.pages_favorites_list)).getChildCount() > 0);
        return (ExpandableListView) find(activity, R.id.pages_favorites_list);
    }

    static void removeFirst(MainActivity activity, int button) {
        // findViewById returns the first matching view in the tree, which is the remove control of
        // the first favorite.
        find(activity, R.id.pages_favorites_group_remove).performClick();
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Twenty looper tasks give the dialog's click handler time to update the list and the
        // preferences before the caller checks them.
        AppDriver.steps(20, 1);
    }

    @Test
    public void addedFavoriteSurvivesRestartAndIsRemovedOnOk() {
        MainActivity activity = AppDriver.home();
        MainResultsFragment results = NearMeSearchTest.locate(activity);
        // The first station is kept so its name can be compared with the favorite listed after the
        // restart.
        GasStation first = (GasStation) results.resultsAdapter.getGroup(0);
        assertTrue(AppDriver.until(() -> find(activity, R.id.pages_results_main_group_details) != null));
        find(activity, R.id.pages_results_main_group_details).performClick();
        // A 20 ms clock step per task moves the row's expand animation on until the favorites
        // button is actually shown.
        assertTrue(AppDriver.until(() -> find(activity, R.id.pages_results_main_child_favorites) != null
                && find(activity, R.id.pages_results_main_child_favorites).isShown(), 20));
        find(activity, R.id.pages_results_main_child_favorites).performClick();
        assertEquals(activity.getString(R.string.dialogs_add_favorite_message), ShadowToast.getTextOfLatestToast());
        AppDriver.until(() -> !find(activity, R.id.pages_results_main_child_favorites).isShown());

        // The activity is finished and destroyed before home() starts a new one; the favorite must
        // come back from the stored preferences.
        activity.finish();
        AppDriver.finish();
        MainActivity restarted = AppDriver.home();
        ExpandableListView list = openFavorites(restarted);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(first.name, ((TextView) find(restarted, R.id.pages_favorites_group_name)).getText().toString());
        // reduce((a, b) -> b) keeps the last hit, so the screen most recently tracked must be
        // "Favorites".
        assertEquals("Favorites", ((CFNApplication) restarted.getApplication()).tracker.hits.stream()
                .reduce((a, b) -> b).get().get("&cd"));

        removeFirst(restarted, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(find(restarted, R.id.pages_favorites_group_empty));
        // After removal the stored list is the empty JSON array, not a missing key.
        assertEquals("[]", restarted.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("pref_favorites", ""));
    }

    /** Restarts the app with one saved favorite, the server's first station under the given name. */
    static MainActivity withFavorite(String name) throws Exception {
        MainActivity activity = AppDriver.home();
        // The server's first station is copied through toString and parsed again, so renaming the
        // copy leaves the server's JSON unchanged; commit writes synchronously before the restart
        // reads it.
        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("pref_favorites", new JSONArray()
                .put(new JSONObject(StubServers.stations().getJSONObject(0).toString()).put("name", name)).toString()).commit();
        activity.finish();
        AppDriver.finish();
        return AppDriver.home();
    }

    @Test
    public void laterSearchRefreshesTheSavedStationAndItsImageOpensDirections() throws Exception {
        MainActivity activity = withFavorite("Old name");
        // The server's current name differs from the saved "Old name", so finding it in the
        // preferences shows that the search replaced the stored copy.
        String name = StubServers.stations().getJSONObject(0).getString("name");
        NearMeSearchTest.locate(activity);
        assertTrue(AppDriver.until(() -> activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("pref_favorites", "").contains(name)));
        assertEquals(name, activity.taskFragment.favorites.get(0).name);
        find(activity, R.id.pages_results_favorites).performClick();
        assertTrue(AppDriver.until(() -> find(activity, R.id.pages_favorites_group_map) != null));
        find(activity, R.id.pages_favorites_group_map).performClick();
        // Tapping the favorite's map image starts an ACTION_VIEW intent whose URL is a maps
        // directions link.
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getData().toString().startsWith("http://maps.google.com/maps?"));
    }

    @Test
    public void cancelKeepsTheFavorite() throws Exception {
        MainActivity restarted = withFavorite("Kept");
        openFavorites(restarted);
        removeFirst(restarted, DialogInterface.BUTTON_NEGATIVE);
        // After Cancel the remove control is still shown and the favorites hold exactly one
        // station.
        assertNotNull(find(restarted, R.id.pages_favorites_group_remove));
        assertEquals(1, restarted.taskFragment.favorites.stations.size());
    }
}
