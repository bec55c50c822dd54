/*
 * Drives the home page's locate button through location permissions, a simulated GPS fix and the
 * search request that follows. The shared locate helper grants both permissions and leaves GPS as
 * the only enabled provider. It then presses locate, waits for the app to register a GPS request,
 * and feeds it one fix. It returns once the results page has groups, after checking that the
 * request was removed and the loading dialog dismissed. Each test then reads the last search that
 * StubServers recorded as a map of form fields, and the @After hook calls AppDriver.finish after
 * every test.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.filters.GasStation;
import app.search.HomeFragment;
import app.search.MainResultsFragment;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import servers.StubServers;

/**
 * Search near me: permissions, the location fix and the search it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class NearMeSearchTest {
    @After
    public void finish() {
        AppDriver.finish();
    }

    /**
     * The fix fed to the app. Sent coordinates are compared within 1e-5, and under a German locale
     * the latitude must arrive exactly as "45.515200": six decimals with a point.
     */
    static final double LAT = 45.5152, LNG = -122.6784;

    /**
     * With the network provider off and GPS on, GPS is the only provider the app can listen on,
     * and that is the provider locate waits for and feeds.
     */
    static ShadowLocationManager gpsOnly(MainActivity activity) {
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return location;
    }

    /** Presses locate with both permissions granted, gives the fix and waits for the results page. */
    static MainResultsFragment locate(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = gpsOnly(activity);
        AppDriver.page(activity).getView().findViewById(R.id.pages_home_locate).performClick();
        // Waiting for a registered GPS listener first matters because simulateLocation only
        // reaches listeners that already exist; a fix sent earlier would be lost.
        assertTrue(AppDriver.until(() -> !location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        // The dialog shown just after the request is taken to be the loading dialog, and it must
        // be gone at the end.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        location.simulateLocation(fix);
        // Both conditions are needed because the page can switch to the results fragment before
        // its adapter holds any group.
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof MainResultsFragment
                && ((MainResultsFragment) AppDriver.page(activity)).resultsAdapter.getGroupCount() > 0));
        // After one fix no GPS request remains, so the app stops listening once it has a location.
        assertTrue(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(loading.isShowing());
        return (MainResultsFragment) AppDriver.page(activity);
    }

    @Test
    public void locateSearchesNearTheFixAndShowsNearestFirst() {
        MainResultsFragment results = locate(AppDriver.home());
        // Element 2 of the last recorded search request is decoded as a form body into parameter
        // names and values.
        Map<String, String> sent = StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]);
        assertEquals(LAT, Double.parseDouble(sent.get("lat")), 1e-5);
        assertEquals(LNG, Double.parseDouble(sent.get("lng")), 1e-5);
        assertEquals("10", sent.get("numOfLocations"));
        // Without the card-lock filter the classic parameter is left out entirely rather than sent
        // as false.
        assertNull(sent.get("classic"));
        assertEquals(10, results.resultsAdapter.getGroupCount());
        // Comparing each neighbouring pair (i - 1, i) for i from 1 to 9 checks that distance never
        // decreases across all ten groups.
        for (int i = 1; i < 10; i++) {
            assertTrue(((GasStation) results.resultsAdapter.getGroup(i - 1)).distance <= ((GasStation) results.resultsAdapter.getGroup(i)).distance);
        }
        assertEquals("Portland", ((GasStation) results.resultsAdapter.getGroup(0)).city);
    }

    @Test
    public void aDecimalCommaLocaleStillSendsPointDecimals() {
        Locale device = Locale.getDefault();
        // A locale-dependent number format would write a decimal comma here, which would turn the
        // latitude into "45,515200".
        Locale.setDefault(Locale.GERMANY);
        try {
            locate(AppDriver.home());
            assertEquals("45.515200", StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]).get("lat"));
        } finally {
            // Restores the device locale even when an assertion fails, so later tests don't run in
            // German.
            Locale.setDefault(device);
        }
    }

    @Test
    public void cardLockBoxSendsClassic() {
        MainActivity activity = AppDriver.home();
        // The card-lock filter is ticked on the home page before locate runs, so the search it
        // sends carries classic=true.
        AppDriver.page(activity).getView().findViewById(R.id.filter_cardlock).performClick();
        MainResultsFragment results = locate(activity);
        assertEquals("true", StubServers.form(StubServers.lastRequest(StubServers.SEARCH)[2]).get("classic"));
        for (int i = 0; i < results.resultsAdapter.getGroupCount(); i++) {
            // Every returned station must list CARDLESS_ACCEPTANCE among its comfort names.
            assertTrue(((GasStation) results.resultsAdapter.getGroup(i)).comfortNames.contains("CARDLESS_ACCEPTANCE"));
        }
    }

    @Test
    public void refusedPermissionShowsTheError() {
        MainActivity activity = AppDriver.home();
        HomeFragment home = (HomeFragment) AppDriver.page(activity);
        // Locate is pressed twice without granted permissions, and only the last recorded
        // permission request is answered below.
        home.getView().findViewById(R.id.pages_home_locate).performClick();
        home.getView().findViewById(R.id.pages_home_locate).performClick();
        AppDriver.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // The denial is delivered straight to the activity callback with one result per requested
        // permission, both denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.search_error_location_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The fragment's pending-request flag must be cleared once the denial has been handled.
        assertFalse(home.requestingPermission);
    }
}
