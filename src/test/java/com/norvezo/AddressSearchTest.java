/*
 * Tests searching by a typed address. enter fills the home page's street, city, state and zip
 * fields and presses show locations. Each test then runs the main looper through AppDriver.until
 * and checks one of two outcomes: the results page and the address field sent with the last search
 * request, or the error dialog with no search request recorded at all.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.filters.GasStation;
import app.search.MainResultsFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.StubServers;

/**
 * Search by an entered address.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
    /**
     * Runs after every test so that activities launched by one test are destroyed before the next
     * one starts.
     */
    @After
    public void finish() {
        AppDriver.finish();
    }

    /** Fills the home page's fields, presses show locations and returns the page. */
    static View enter(MainActivity activity, String street, String city, String state, String zip) {
        // AppDriver.page is the fragment in android.R.id.content; its view is non-null here
        // because home() waits for the home page's view before returning.
        View page = AppDriver.page(activity).getView();
        ((EditText) page.findViewById(R.id.pages_home_address)).setText(street);
        ((EditText) page.findViewById(R.id.pages_home_city)).setText(city);
        ((Spinner) page.findViewById(R.id.pages_home_state)).setSelection(Arrays.asList(
                activity.getResources().getStringArray(R.array.pages_home_enterlocation_states_values)).indexOf(state));
        ((EditText) page.findViewById(R.id.pages_home_zip)).setText(zip);
        // The click comes after every field is set, including the spinner, whose position is the
        // index of the state in the pages_home_enterlocation_states_values array.
        page.findViewById(R.id.pages_home_showlocations).performClick();
        return page;
    }

    @Test
    public void enteredAddressListsTheStationsNearest() {
        MainActivity activity = AppDriver.home();
        enter(activity, "500 Main St", "Boise", "ID", "83702");
        // Both the page type and a non-empty group count are required, because the results page
        // can be current before its adapter holds any stations; until gives up after 20 s of real
        // time, so the assertion fails instead of hanging.
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof MainResultsFragment
                && ((MainResultsFragment) AppDriver.page(activity)).resultsAdapter.getGroupCount() > 0));
        // The address joins the street with "city, state zip": "500 Main St" + " " + "Boise, ID
        // 83702".
        assertEquals("500 Main St Boise, ID 83702", StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]).get("address"));
        // Group 0 of the results adapter is taken as the nearest station; only its state is
        // checked against the entered "ID".
        GasStation nearest = (GasStation) ((MainResultsFragment) AppDriver.page(activity)).resultsAdapter.getGroup(0);
        assertEquals("ID", nearest.state);
    }

    @Test
    public void emptyFieldsShowTheErrorAndSearchNothing() {
        MainActivity activity = AppDriver.home();
        enter(activity, "", "", "STATE/PROV", "");
        // until's result is not asserted here; if no dialog shows within 20 s, the following lines
        // fail on the null dialog.
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.search_error_enter_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.search_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null lastRequest means no search request was recorded since start() reset the servers.
        assertNull(StubServers.lastRequest(StubServers.SEARCH));
    }

    @Test
    public void addressFromCityAndStateAlone() {
        MainActivity activity = AppDriver.home();
        enter(activity, "", "Davis", "CA", "");
        assertTrue(AppDriver.until(() -> StubServers.lastRequest(StubServers.SEARCH) != null));
        // With the street and zip empty, the address is just "Davis, CA", with no leading space
        // and no trailing zip.
        assertEquals("Davis, CA", StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]).get("address"));
    }
}
