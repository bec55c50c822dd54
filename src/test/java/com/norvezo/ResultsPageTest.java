/*
 * Tests the results page after a search near Portland: list rows, expanding details, map markers
 * and camera bounds, static map images, the directions intent, favorites, and the rules for
 * updating the adapter. The results helper builds on NearMeSearchTest.locate and also waits for
 * the first row and a camera move. Rows are found by turning a group index into a flat list
 * position, so a group that is scrolled off screen yields null. The station helper builds a
 * minimal GasStation from JSON for tests that feed their own results. Image tests toggle the
 * static fields StubServers.imagesDown and imageLastModified to control downloads.
 */
package com.norvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.filters.GasStation;
import app.image.ImageCache;
import app.image.ImageEntry;
import app.search.FavoritesFragment;
import app.search.MainResultsFragment;
import app.search.SearchResultsAdapter;

import com.google.android.gms.maps.model.LatLngBounds;

import gms.MapService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.StubServers;

/**
 * The results page: groups, details, map, map images, directions and favorites.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsPageTest {
    @After
    public void finish() {
        AppDriver.finish();
    }

    static ExpandableListView list(MainResultsFragment page) {
        return page.getView().findViewById(R.id.pages_results_list);
    }

    /** The shown row of group i (null when it is off screen). */
    static View group(MainResultsFragment page, int i) {
        ExpandableListView list = list(page);
        // The packed group position becomes a flat position that counts expanded children.
        // Subtracting the first visible position turns it into an index among the attached child
        // views, and getChildAt gives null for one that is not attached.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** A search near Portland, run until the list and the map are drawn. */
    static MainResultsFragment results(MainActivity activity) {
        MainResultsFragment page = NearMeSearchTest.locate(activity);
        // Waits for the first row and at least one camera move, so camera bounds and sizes are set
        // before tests read them.
        assertTrue(AppDriver.until(() -> group(page, 0) != null && page.mapFragment.service.cameraMoves > 0));
        return page;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean placeholder(MainResultsFragment page, int i) {
        ImageView map = group(page, i).findViewById(R.id.pages_results_main_group_map);
        // A row shows the placeholder when its image drawable was created from
        // R.drawable.no_image.
        return shadowOf(map.getDrawable()).getCreatedFromResId() == R.drawable.no_image;
    }

    static GasStation station(String uid, double lat, double lng) throws Exception {
        // Only uid, name (equal to uid), coordinates and a static map URL containing the uid are
        // set.
        return new GasStation(new JSONObject().put("uid", uid).put("name", uid).put("latitude", lat).put("longitude", lng)
                .put("gmStaticMapUrl", "https://maps-image.example/staticmap?uid=" + uid));
    }

    @Test
    public void resultsPageShowsStationsDetailsMapAndActions() {
        MainActivity activity = AppDriver.home();
        MainResultsFragment page = results(activity);
        ExpandableListView list = list(page);
        assertTrue(AppDriver.until(() -> text(page.getView(), R.id.pages_results_main_header).equals("10 Locations Found")));
        List<Map<String, String>> hits = ((CFNApplication) activity.getApplication()).tracker.hits;
        // The screen name is read from the "&cd" field of the newest tracker hit.
        assertEquals("Search Results", hits.get(hits.size() - 1).get("&cd"));

        // nearest first: Fuelco Downtown (special offer, no card-lock), then Norvezo Burnside (card-lock)
        View offer = group(page, 0);
        assertEquals("Fuelco Downtown", text(offer, R.id.pages_results_main_group_name));
        assertEquals("600 SW Jefferson St\nPortland, OR 97201", text(offer, R.id.pages_results_main_group_address));
        GasStation first = (GasStation) page.resultsAdapter.getGroup(0);
        // The expected distance text is built from the same string resource and the station's own
        // distance value.
        assertEquals(activity.getString(R.string.pages_results_main_group_distance, first.distance),
                text(offer, R.id.pages_results_main_group_distance));
        assertFalse(shown(offer, R.id.iv_cardlock));
        assertTrue(shown(offer, R.id.pages_results_main_group_special_offer));
        View cardlock = group(page, 1);
        assertEquals("Norvezo Burnside", text(cardlock, R.id.pages_results_main_group_name));
        assertTrue(shown(cardlock, R.id.iv_cardlock));
        assertFalse(shown(cardlock, R.id.pages_results_main_group_special_offer));
        // map images were fetched with the search, once each, and are shown
        assertEquals(1, StubServers.imageDownloads("S003"));
        // Row 0 already shows a fetched image rather than the placeholder.
        assertFalse(placeholder(page, 0));

        // the map: one marker per station, camera fitted to them in the frame's size
        MapService map = page.mapFragment.service;
        View frame = page.getView().findViewById(R.id.map_fragment_container);
        assertEquals(10, map.markers.size());
        assertEquals("Fuelco Downtown", map.markers.get(0).title);
        // Each extreme starts at the opposite end of its valid range, so the first station sets
        // all four.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (int i = 0; i < 10; i++) {
            GasStation s = (GasStation) page.resultsAdapter.getGroup(i);
            minLat = Math.min(minLat, s.latitude);
            maxLat = Math.max(maxLat, s.latitude);
            minLng = Math.min(minLng, s.longitude);
            maxLng = Math.max(maxLng, s.longitude);
        }
        // The camera bounds must equal the stations' bounding box exactly, with no padding.
        assertEquals(minLat, map.cameraBounds.southwest.latitude, 1e-9);
        assertEquals(minLng, map.cameraBounds.southwest.longitude, 1e-9);
        assertEquals(maxLat, map.cameraBounds.northeast.latitude, 1e-9);
        assertEquals(maxLng, map.cameraBounds.northeast.longitude, 1e-9);
        assertTrue(frame.getWidth() > 0 && frame.getHeight() > 0);
        // The camera is fitted using the frame's own pixel size.
        assertEquals(frame.getWidth(), map.cameraWidth);
        assertEquals(frame.getHeight(), map.cameraHeight);
        assertTrue("map view sized to its frame", AppDriver.until(() -> map.view.getWidth() == frame.getWidth() && map.view.getHeight() == frame.getHeight(), 5));

        // details expand with display names and the offer text, and collapse again
        offer.findViewById(R.id.pages_results_main_group_details).performClick();
        // Expanding is complete only when group 0 is expanded, its animation has ended and the
        // child's brand view exists.
        assertTrue(AppDriver.until(() -> list.isGroupExpanded(0) && !page.resultsAdapter.getGroupState(0).animating
                && list.findViewById(R.id.pages_results_main_child_brand) != null, 10));
        AppDriver.steps(5, 10);
        assertEquals("Fuelco", text(list, R.id.pages_results_main_child_brand));
        assertEquals("Fleetnet", text(list, R.id.pages_results_main_child_network));
        assertEquals("Unleaded, Premium, E85", text(list, R.id.pages_results_main_child_fuels));
        assertEquals("Wi-Fi", text(list, R.id.pages_results_main_child_comforts));
        assertEquals("Convenience store, Car wash", text(list, R.id.pages_results_main_child_facilities));
        assertTrue(shown(list, R.id.pages_results_main_child_special_offer));
        assertEquals("10 cents off per gallon with a car wash", text(list, R.id.pages_results_main_child_special_offer_text));

        // add to favorites: stored, toast, button hidden
        assertTrue(shown(list, R.id.pages_results_main_child_favorites));
        list.findViewById(R.id.pages_results_main_child_favorites).performClick();
        // The expanded station becomes the first entry of the activity's favorites list.
        assertEquals(0, activity.taskFragment.favorites.indexOf(first));
        assertEquals(activity.getString(R.string.dialogs_add_favorite_message), ShadowToast.getTextOfLatestToast());
        // Once the station is a favorite, the add button stays in the child row but is no longer
        // visible.
        assertTrue(AppDriver.until(() -> list.findViewById(R.id.pages_results_main_child_favorites) != null
                && !shown(list, R.id.pages_results_main_child_favorites), 10));

        group(page, 0).findViewById(R.id.pages_results_main_group_details).performClick();
        assertTrue(AppDriver.until(() -> !list.isGroupExpanded(0), 10));
        AppDriver.steps(5, 10);
        // After collapsing, no child row is left in the list.
        assertTrue(list.findViewById(R.id.pages_results_main_child_brand) == null);

        // the station's image opens directions to it
        group(page, 0).findViewById(R.id.pages_results_main_group_map).performClick();
        // Clicking the image starts a view intent to maps.google.com. Its daddr joins the shown
        // address lines with a comma: "600 SW Jefferson St\nPortland, OR 97201" becomes "600 SW
        // Jefferson St, Portland, OR 97201".
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        Uri link = directions.getData();
        assertEquals("maps.google.com", link.getHost());
        assertEquals("600 SW Jefferson St, Portland, OR 97201", link.getQueryParameter("daddr"));

        page.getView().findViewById(R.id.pages_results_favorites).performClick();
        // The favorites button switches the activity to the favorites page.
        assertTrue(AppDriver.until(() -> AppDriver.page(activity) instanceof FavoritesFragment));
    }

    @Test
    public void mapBoundsJoinAcrossTheDateLineOnTheShorterSide() throws Exception {
        MainResultsFragment page = results(AppDriver.home());
        MapService map = page.mapFragment.service;
        List<GasStation> pacific = new ArrayList<>();
        pacific.add(station("P1", -17.7, 170));
        pacific.add(station("P2", -18.1, -178));
        pacific.add(station("P3", -16.5, 175)); // inside the wrapped range: changes nothing
        // Feeding a new result list replaces the markers, so only the three Pacific stations
        // remain.
        page.onResult(pacific);
        assertEquals(3, map.markers.size());
        LatLngBounds bounds = map.cameraBounds;
        // Latitude spans the plain minimum -18.1 to maximum -16.5, since latitude never wraps.
        assertEquals(-18.1, bounds.southwest.latitude, 1e-9);
        assertEquals(170, bounds.southwest.longitude, 1e-9);
        assertEquals(-16.5, bounds.northeast.latitude, 1e-9);
        assertEquals(-178, bounds.northeast.longitude, 1e-9);
    }

    @Test
    public void mapImagesShowPlaceholderUntilFetchedAndRefetchOnlyWhenNewer() {
        MainActivity activity = AppDriver.home();
        // With image downloads failing, the search leaves the placeholder on row 0 and records no
        // download.
        StubServers.imagesDown = true;
        MainResultsFragment page = results(activity);
        assertTrue(placeholder(page, 0));
        assertEquals(0, StubServers.imageDownloads("S003"));

        StubServers.imagesDown = false;
        ImageCache cache = activity.taskFragment.imageCache;
        // A one-element array lets the listener lambda count its calls.
        int[] told = { 0 };
        cache.addListener(() -> told[0]++);
        // The cache updates a copy of the adapter's groups.
        ArrayList<GasStation> stations = new ArrayList<>(page.resultsAdapter.groups);
        cache.updateImages(stations);
        // A successful update with new images notifies listeners exactly once.
        assertEquals(1, told[0]);
        assertTrue(AppDriver.until(() -> !placeholder(page, 0)));
        assertEquals(1, StubServers.imageDownloads("S003"));

        ImageEntry stored = new ImageEntry(stations.get(0));
        // loadFromDisk reports success and fills in hasImage and the stored date.
        assertTrue(cache.loadFromDisk(stored, true));
        assertTrue(stored.hasImage);
        // A server date one hour (3,600,000 ms) older than the stored copy makes the entry
        // current. Updating then downloads nothing and notifies no listener.
        StubServers.imageLastModified = stored.date.getTime() - 3600_000L;
        assertFalse(ImageCache.isOutdated(stored));
        cache.updateImages(stations);
        assertEquals(1, StubServers.imageDownloads("S003"));
        assertEquals(1, told[0]);

        // A server date one hour newer makes the entry outdated, so the next update downloads
        // again (count 2) and notifies once more.
        StubServers.imageLastModified = stored.date.getTime() + 3600_000L;
        assertTrue(ImageCache.isOutdated(stored));
        cache.updateImages(stations);
        assertEquals(2, StubServers.imageDownloads("S003"));
        assertEquals(2, told[0]);
    }

    @Test
    public void adapterIgnoresDuplicatesAndChangesOnlyInsideAnUpdate() throws Exception {
        // The fragment is never attached; only its adapter is exercised.
        MainResultsFragment page = new MainResultsFragment();
        SearchResultsAdapter adapter = page.resultsAdapter;
        int[] changes = { 0 };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        GasStation a = station("A", 45, -122), b = station("B", 46, -122);
        List<GasStation> results = new ArrayList<>();
        results.add(a);
        results.add(a);
        results.add(b);
        // Station a appears twice, so showResults keeps two groups (a and b) and fires a single
        // change.
        page.showResults(results);
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, changes[0]);

        // Adding through addPending outside an update throws.
        assertThrows(RuntimeException.class, () -> adapter.addPending(station("C", 47, -122)));
        // Entries put straight into pending and applied outside an update leave the groups and the
        // change count unchanged.
        adapter.pending.add(station("D", 48, -122));
        adapter.applyPending();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(b, adapter.getGroup(1));
        assertEquals(1, changes[0]);
    }
}
