/*
 * Tests the filter panel opened on the home and results pages, and where its options come from.
 * open taps the page's filter tab and waits for the FilterFragment child and its list; row, box,
 * tap and checked reach one option by group, row and slot. checked reads the adapter's FilterItem,
 * while box reads the on-screen CheckBox. The first three tests check highlighting, Apply, Reset,
 * Cancel and back, and that the results page searches again only after a change. The last four
 * check the FilterGroup arrays loaded from the server, from what was stored, and from the static
 * resource arrays.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.filter.FilterFragment;
import app.filter.FilterItem;
import app.filters.FilterGroup;
import app.filters.FilterOption;
import app.filters.GasStation;
import app.search.HomeFragment;
import app.search.MainResultsFragment;

import com.norvezo.view.AnimatedExpandableListView;
import com.norvezo.view.CheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import servers.StubServers;

/**
 * Filters: the panel on the home and results pages, and where the options come from.
 * Panel groups are fuel_categories, comforts, facilities, brands, networks (card is not shown),
 * two options a row, so DIESEL is group 0 row 1 slot 0, WIFI group 1 row 1 slot 1,
 * Petra group 3 row 0 slot 1 and Fuelco group 3 row 1 slot 0.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersJobTest {
    /**
     * Destroys the launched activities, so a panel or search from one test does not post into the
     * next.
     */
    @After
    public void finish() {
        AppDriver.finish();
    }

    /**
     * Null once the panel is removed from its container; press waits for exactly that.
     */
    static FilterFragment panel(Fragment page, int layoutId) {
        return (FilterFragment) page.getChildFragmentManager().findFragmentById(layoutId);
    }

    /** Taps the page's filter tab; waits for the panel's list to be laid out. */
    static FilterFragment open(MainActivity activity, int tabId, int layoutId) {
        Fragment page = AppDriver.page(activity);
        page.getView().findViewById(tabId).performClick();
        // The list must have children, not just exist, before row and shown can look up option
        // views in it.
        assertTrue(AppDriver.until(() -> panel(page, layoutId) != null && panel(page, layoutId).getView() != null
                && list(panel(page, layoutId)).getChildCount() > 0, 10));
        return panel(page, layoutId);
    }

    static AnimatedExpandableListView list(FilterFragment panel) {
        return panel.getView().findViewById(R.id.dialogs_filter_list);
    }

    /** The laid-out view at a packed list position, or null while it is not laid out. */
    static View shown(ExpandableListView list, long packed) {
        // While a layout is pending, child positions may be stale, so null is returned and the
        // caller keeps polling.
        if (list.isLayoutRequested()) return null;
        // The child index is the flat position minus the first visible one: flat 5 with first
        // visible 3 gives child 2; an index outside the laid-out children gives null.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    /** The real view of an option row (not an animation stand-in), expanding its group and scrolling to it. */
    static View row(FilterFragment panel, int group, int row) {
        AnimatedExpandableListView list = list(panel);
        // Child rows exist only in an expanded group, so the group is expanded first if it is
        // collapsed.
        if (!list.isGroupExpanded(group)) list.expandGroup(group);
        long packed = ExpandableListView.getPackedPositionForChild(group, row);
        // The one-element array carries the view found inside the lambda out to the caller.
        View[] found = new View[1];
        assertTrue(AppDriver.until(() -> {
            found[0] = shown(list, packed);
            // setSelection scrolls the target into view, but only once layout has settled, so it
            // is not called again while the scroll is still pending.
            if (found[0] == null && !list.isLayoutRequested()) list.setSelection(list.getFlatListPosition(packed));
            // Requiring dialogs_filter_child_view_1 skips views that are not real option rows.
            return found[0] != null && found[0].findViewById(R.id.dialogs_filter_child_view_1) != null;
        }, 10));
        return found[0];
    }

    static CheckBox box(FilterFragment panel, int group, int row, int slot) {
        // Slot 0 maps to the first checkbox of the row; any other slot maps to the second.
        return row(panel, group, row).findViewById(slot == 0 ? R.id.dialogs_filter_child_check_1 : R.id.dialogs_filter_child_check_2);
    }

    static void tap(FilterFragment panel, int group, int row, int slot) {
        // Clicks the slot's whole view rather than the checkbox, the way a user taps an option.
        row(panel, group, row).findViewById(slot == 0 ? R.id.dialogs_filter_child_view_1 : R.id.dialogs_filter_child_view_2).performClick();
    }

    static boolean checked(FilterFragment panel, int group, int row, int slot) {
        // Reads the adapter's model, so the result does not depend on which rows are laid out.
        return ((FilterItem[]) panel.adapter.getChild(group, row))[slot].checked;
    }

    static void press(FilterFragment panel, int buttonId, Fragment page, int layoutId) {
        panel.getView().findViewById(buttonId).performClick();
        // Closing removes the panel fragment, so waiting for panel() to be null confirms the
        // button took effect.
        assertTrue(AppDriver.until(() -> panel(page, layoutId) == null, 10));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Set<String> brands(MainResultsFragment results) {
        Set<String> brands = new HashSet<>();
        for (int i = 0; i < results.resultsAdapter.getGroupCount(); i++) {
            brands.add(((GasStation) results.resultsAdapter.getGroup(i)).brand);
        }
        return brands;
    }

    static int searches() {
        int n = 0;
        for (String[] r : StubServers.requests) {
            // Counts only recorded requests whose first element is the search call.
            if (r[0].equals(StubServers.SEARCH)) n++;
        }
        return n;
    }

    @Test
    public void checkedOptionsAreStoredOnApplyAndSentWithTheNextSearch() {
        MainActivity activity = AppDriver.home();
        HomeFragment home = (HomeFragment) AppDriver.page(activity);
        TextView tab = home.getView().findViewById(R.id.pages_home_filter_text);
        ImageView notch = home.getView().findViewById(R.id.pages_home_filter_notch);
        FilterFragment panel = open(activity, R.id.pages_home_filter, R.id.pages_home_filter_layout);
        // While the panel is open, the tab text uses the highlight colour and the notch uses the
        // notch drawable.
        assertEquals(ContextCompat.getColor(activity, R.color.cfn_blue_highlight), tab.getCurrentTextColor());
        assertEquals(R.drawable.header_blue_notch, shadowOf(notch.getDrawable()).getCreatedFromResId());
        List<String> keys = new ArrayList<>();
        for (int g = 0; g < panel.adapter.getGroupCount(); g++) {
            keys.add(((app.filter.FilterGroup) panel.adapter.getGroup(g)).info.key);
        }
        // Card is absent from the panel, which lists five groups in this order.
        assertEquals(List.of("fuel_categories", "comforts", "facilities", "brands", "networks"), keys);
        assertEquals(2, panel.adapter.getChildrenCount(0));
        // Brands has three options at two per row, so row 0 holds two options and row 1 only one.
        assertEquals(1, ((FilterItem[]) panel.adapter.getChild(3, 1)).length);

        // tapping a group row expands it, tapping it again collapses it
        AnimatedExpandableListView list = list(panel);
        shown(list, ExpandableListView.getPackedPositionForGroup(0)).performClick();
        // Waits for the expand animation to finish as well, so the row looked up next is a settled
        // view.
        assertTrue(AppDriver.until(() -> list.isGroupExpanded(0) && !panel.adapter.getGroupState(0).animating, 10));
        assertEquals("Diesel", ((TextView) row(panel, 0, 1).findViewById(R.id.dialogs_filter_child_title_1)).getText().toString());
        shown(list, ExpandableListView.getPackedPositionForGroup(0)).performClick();
        assertTrue(AppDriver.until(() -> !list.isGroupExpanded(0), 10));

        // These taps check DIESEL (group 0, row 1, slot 0) and Petra (group 3, row 0, slot 1).
        tap(panel, 0, 1, 0);
        tap(panel, 3, 0, 1);
        assertTrue(checked(panel, 0, 1, 0) && checked(panel, 3, 0, 1));
        // The model changes on tap; the CheckBox is polled until its view shows the same state.
        assertTrue(AppDriver.until(() -> box(panel, 3, 0, 1).isChecked()));
        assertFalse(box(panel, 3, 0, 0).isChecked());
        press(panel, R.id.dialogs_filter_apply, home, R.id.pages_home_filter_layout);

        assertTrue(prefs("filtersharedprefs").getBoolean("filterKeyDIESEL", false));
        assertTrue(prefs("filtersharedprefs").getBoolean("filterKeyPetra", false));
        // Each checked option is stored as "filterKey" plus its option name, and nothing is stored
        // for the unchecked ones, so exactly two keys exist.
        assertEquals(2, prefs("filtersharedprefs").getAll().size());
        // Once the panel closes, the tab returns to the plain colour and the centre drawable.
        assertEquals(ContextCompat.getColor(activity, R.color.cfn_blue), tab.getCurrentTextColor());
        assertEquals(R.drawable.header_blue_center, shadowOf(notch.getDrawable()).getCreatedFromResId());
        boolean tracked = false;
        for (Map<String, String> hit : ((CFNApplication) activity.getApplication()).tracker.hits) {
            // Any hit, not only the last one, may carry the "Search Filters" screen name.
            tracked |= "Search Filters".equals(hit.get("&cd"));
        }
        assertTrue(tracked);

        MainResultsFragment results = NearMeSearchTest.locate(activity);
        assertEquals(Set.of("Petra"), brands(results));
        Map<String, String> sent = StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]);
        assertEquals("DIESEL", sent.get("fuel_categories"));
        assertEquals("Petra", sent.get("brands"));
        // Only checked groups add a field to the search, so brands and fuel categories are the
        // only extra keys.
        assertEquals(Set.of("functionCall", "lat", "lng", "fuel_categories", "brands", "numOfLocations"), sent.keySet());
    }

    @Test
    public void resetClearsEveryBoxAndOnlyApplyStoresIt() {
        // The preferences are seeded before the app starts, so the panel opens with DIESEL and
        // WIFI checked.
        prefs("filtersharedprefs").edit().putBoolean("filterKeyDIESEL", true).putBoolean("filterKeyWIFI", true).commit();
        MainActivity activity = AppDriver.home();
        HomeFragment home = (HomeFragment) AppDriver.page(activity);
        FilterFragment panel = open(activity, R.id.pages_home_filter, R.id.pages_home_filter_layout);
        assertTrue(checked(panel, 0, 1, 0) && checked(panel, 1, 1, 1));
        assertTrue(box(panel, 0, 1, 0).isChecked());

        panel.getView().findViewById(R.id.dialogs_filter_reset).performClick();
        for (int g = 0; g < panel.adapter.getGroupCount(); g++) {
            for (int r = 0; r < panel.adapter.getChildrenCount(g); r++) {
                for (FilterItem item : (FilterItem[]) panel.adapter.getChild(g, r)) {
                    // Reset clears every option in the adapter, and the option name labels any
                    // failure.
                    assertFalse(item.info.optionName, item.checked);
                }
            }
        }
        assertTrue(AppDriver.until(() -> !box(panel, 0, 1, 0).isChecked()));
        // Reset changes the model and boxes but leaves the panel open.
        assertTrue(panel.isAdded());

        // cancel closes without change
        press(panel, R.id.dialogs_filter_cancel, home, R.id.pages_home_filter_layout);
        // Cancel closed the panel without storing the reset, so DIESEL is still true.
        assertTrue(prefs("filtersharedprefs").getBoolean("filterKeyDIESEL", false));
        FilterFragment again = open(activity, R.id.pages_home_filter, R.id.pages_home_filter_layout);
        assertTrue(checked(again, 0, 1, 0) && checked(again, 1, 1, 1));

        // back closes the open panel and stays on the home page
        activity.onBackPressed();
        // Back closes the open panel first, without finishing the activity or leaving the home
        // page.
        assertTrue(AppDriver.until(() -> panel(home, R.id.pages_home_filter_layout) == null, 10));
        assertTrue(AppDriver.page(activity) == home && !activity.isFinishing());

        FilterFragment last = open(activity, R.id.pages_home_filter, R.id.pages_home_filter_layout);
        last.getView().findViewById(R.id.dialogs_filter_reset).performClick();
        press(last, R.id.dialogs_filter_apply, home, R.id.pages_home_filter_layout);
        // The default is true, so false here shows that Apply after Reset wrote false rather than
        // removing the key.
        assertFalse(prefs("filtersharedprefs").getBoolean("filterKeyDIESEL", true));
        assertFalse(prefs("filtersharedprefs").getBoolean("filterKeyWIFI", true));
    }

    @Test
    public void resultsPageApplySearchesAgainOnlyAfterAChange() {
        MainActivity activity = AppDriver.home();
        MainResultsFragment results = NearMeSearchTest.locate(activity);
        ShadowLocationManager location = NearMeSearchTest.gpsOnly(activity);
        int before = searches();
        FilterFragment panel = open(activity, R.id.pages_results_filter, R.id.pages_results_filter_layout);
        press(panel, R.id.dialogs_filter_apply, results, R.id.pages_results_filter_layout);
        // Three hundred tasks at 5 ms give an unwanted search time to start before the checks
        // below.
        AppDriver.steps(300, 5);
        // A search takes a GPS fix first, so an empty list of GPS requests shows that no search
        // began.
        assertTrue("apply without a change started a search", location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(before, searches());

        FilterFragment again = open(activity, R.id.pages_results_filter, R.id.pages_results_filter_layout);
        // Fuelco is group 3, row 1, slot 0; checking it is the change that makes Apply search
        // again.
        tap(again, 3, 1, 0);
        press(again, R.id.dialogs_filter_apply, results, R.id.pages_results_filter_layout);
        // the search again takes a fix of the device location
        assertTrue(AppDriver.until(() -> !location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(NearMeSearchTest.LAT);
        fix.setLongitude(NearMeSearchTest.LNG);
        // The simulated fix answers the pending GPS request and lets the search go out.
        location.simulateLocation(fix);
        assertTrue(AppDriver.until(() -> brands(results).equals(Set.of("Fuelco")), 5));
        // Exactly one more search went out, and the page stays the same results fragment.
        assertEquals(before + 1, searches());
        assertEquals("Fuelco", StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]).get("brands"));
        assertTrue(AppDriver.page(activity) == results);
    }

    static FilterGroup[] started(MainActivity activity) {
        // Polls until the task fragment, its filter manager and the loaded groups all exist,
        // because they come up asynchronously after launch.
        assertTrue(AppDriver.until(() -> activity.taskFragment != null && activity.taskFragment.filterManager != null
                && activity.taskFragment.filterManager.getFilters() != null));
        return activity.taskFragment.filterManager.getFilters();
    }

    static List<String> ids(FilterGroup group) {
        List<String> ids = new ArrayList<>();
        for (FilterOption o : group.options) ids.add(o.optionId);
        return ids;
    }

    @Test
    public void serverOptionsAreStoredWithTheirTimeAndServeWhileTheServerIsDown() {
        FilterGroup[] served = started(AppDriver.start(null).get());
        assertEquals("card", served[0].key);
        // Card is group 0 and has a single option whose id is empty.
        assertEquals(List.of(""), ids(served[0]));
        assertEquals(List.of("1", "2", "3", "4"), ids(served[1]));
        assertEquals("Card-lock (cardless)", served[2].options[0].displayName);
        SharedPreferences app = prefs("AppPrefs");
        assertTrue(app.getString("pref_search_filter_brands_options", "").contains("\"Fuelco\""));
        // The stored time must match the shape yyyy-MM-dd HH:mm:ss.
        assertTrue(app.getString("pref_search_filter_brands_options_last_update", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Card options are not stored, unlike brands.
        assertFalse(app.contains("pref_search_filter_card_options"));

        StubServers.reset();
        StubServers.filtersDown = true;
        // launch keeps the stored preferences and does not reset the servers again, so with the
        // filter server down, groups 4 and 5 come from what the first launch stored.
        FilterGroup[] stored = started(AppDriver.launch().get());
        assertEquals(List.of("1", "2", "3"), ids(stored[4]));
        assertEquals("Fuelco", stored[4].options[2].optionName);
        assertEquals(List.of("1", "2", "3"), ids(stored[5]));
    }

    @Test
    public void aServedEntryThatIsNoObjectStillLetsTheOptionsLoadAndBeStored() throws Exception {
        StubServers.install();
        StubServers.reset();
        // Replacing the second brands entry with a plain string leaves that option with an empty
        // id while its neighbours keep theirs.
        StubServers.filterOptions().getJSONArray("brands").put(1, "Petra");
        FilterGroup[] groups = started(AppDriver.launch().get());
        assertEquals(List.of("1", "", "3"), ids(groups[4]));
        assertEquals(List.of("1", "2", "3"), ids(groups[5]));
        // The brands options are still stored despite the odd entry.
        assertTrue(prefs("AppPrefs").getString("pref_search_filter_brands_options", "").contains("\"Fuelco\""));
    }

    @Test
    public void staticOptionsServeWithNothingStoredAndTheServerDown() {
        // Clearing AppPrefs leaves no stored options to fall back on.
        prefs("AppPrefs").edit().clear().commit();
        StubServers.install();
        StubServers.reset();
        StubServers.filtersDown = true;
        FilterGroup[] groups = started(AppDriver.launch().get());
        for (FilterGroup group : groups) {
            Resources res = RuntimeEnvironment.getApplication().getResources();
            // Each group's static names come from the search_filter_<key>_options array, and every
            // static option has an empty id.
            String[] names = res.getStringArray(res.getIdentifier("search_filter_" + group.key + "_options", "array", "com.norvezo"));
            assertEquals(group.key, names.length, group.getOptionCount());
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], group.options[i].optionName);
                assertEquals("", group.options[i].optionId);
            }
        }
        assertEquals("Truck parking", groups[3].options[1].displayName);
        // Options from the resources are not written to the preferences.
        assertFalse(prefs("AppPrefs").contains("pref_search_filter_fuel_categories_options"));
    }
}
