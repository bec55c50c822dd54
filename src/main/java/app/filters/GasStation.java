/*
 * Fields are filled only by read, either from a parsed object or, in copyFrom, from the other
 * station's toJson output, so a copy gets fresh name lists. formatAddress and the label methods
 * turn those fields into display text, the labels through string resources.
 */
package app.filters;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One station as the search service sends it; toJson writes the same shape back, so saved results
 * and favorites load again through the JSON constructor.
 */
public final class GasStation {
    public String uid, name, brand, network, note, gmStaticMapUrl, address, city, state, zip;
    public boolean flag;
    public double latitude, longitude, distance;
    public ArrayList<String> fuelNames, comfortNames, facilityNames;

    public GasStation(JSONObject json) {
        read(json);
    }

    /**
     * Copies through a JSON round trip, so it keeps no reference to the source station's lists.
     */
    public GasStation(GasStation station) {
        copyFrom(station);
    }

    /**
     * Entries that are not objects, such as numbers or nulls, are skipped, so the result can be
     * shorter than the array.
     */
    public static ArrayList<GasStation> fromJsonArray(JSONArray array) {
        ArrayList<GasStation> stations = new ArrayList<GasStation>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                stations.add(new GasStation(json));
            }
        }
        return stations;
    }

    /**
     * Overwrites every field; FavoritesStore.refreshFrom uses it to update a stored favorite in
     * place.
     */
    public final void copyFrom(GasStation station) {
        read(station.toJson());
    }

    private void read(JSONObject json) {
        // Missing string keys become empty strings, not null, since optString defaults to an empty
        // string.
        uid = json.optString("uid");
        name = json.optString("name");
        brand = json.optString("brand");
        network = json.optString("network");
        note = json.optString("note");
        gmStaticMapUrl = json.optString("gmStaticMapUrl");
        address = json.optString("address");
        city = json.optString("city");
        state = json.optString("state");
        zip = json.optString("zip");
        flag = json.optBoolean("flag");
        // Coordinates and distance fall back to 0 when missing or not numeric.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        distance = json.optDouble("distance", 0);
        // The JSON keys differ from the field names; toJson writes the same keys, so both sides
        // must change together.
        fuelNames = names(json.optJSONArray("fuel_categories"));
        comfortNames = names(json.optJSONArray("comforts"));
        facilityNames = names(json.optJSONArray("facilities"));
    }

    private static ArrayList<String> names(JSONArray array) {
        ArrayList<String> names = new ArrayList<String>();
        // An absent array gives an empty list rather than null, so the label methods iterate
        // without a null check.
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.optString(i));
        }
        return names;
    }

    public final JSONObject toJson() {
        // Android's JSONObject.put rejects NaN and infinite doubles, so such a latitude, longitude
        // or distance makes this return null.
        try {
            return new JSONObject().put("uid", uid).put("name", name).put("brand", brand)
                    .put("network", network).put("note", note).put("gmStaticMapUrl", gmStaticMapUrl)
                    .put("address", address).put("city", city).put("state", state).put("zip", zip)
                    .put("flag", flag).put("latitude", latitude).put("longitude", longitude)
                    .put("distance", distance).put("fuel_categories", new JSONArray(fuelNames))
                    .put("comforts", new JSONArray(comfortNames)).put("facilities", new JSONArray(facilityNames));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * For display the street stands above "city, ST zip"; otherwise all on one line, as the maps
     * link takes it.
     */
    public final String formatAddress(boolean display) {
        // The comma follows city only when state is also present. Example: Austin, TX, 78701 gives
        // "Austin, TX 78701".
        String place = TextUtils.join(" ", new String[] { city + (TextUtils.isEmpty(city) || TextUtils.isEmpty(state) ? "" : ","), state, zip }).trim();
        if (TextUtils.isEmpty(address)) {
            return place;
        }
        // Example: address "1 Main St" gives "1 Main St\nAustin, TX 78701" for display, else "1
        // Main St, Austin, TX 78701".
        return address + (display ? "\n" : ", ") + place;
    }

    public final String fuelLabels(Resources resources, String packageName) {
        return labels(resources, packageName, "fuel_categories", fuelNames);
    }

    public final String comfortLabels(Resources resources, String packageName) {
        return labels(resources, packageName, "comforts", comfortNames);
    }

    public final String facilityLabels(Resources resources, String packageName) {
        return labels(resources, packageName, "facilities", facilityNames);
    }

    /**
     * Each name is shown through its filter string search_filter_<key>_<name>_name, or as it is
     * when there is none.
     */
    private static String labels(Resources resources, String packageName, String key, ArrayList<String> names) {
        ArrayList<String> labels = new ArrayList<String>();
        for (String name : names) {
            // Spaces and commas become underscores: fuel name "Premium Plus" looks up
            // search_filter_fuel_categories_Premium_Plus_name.
            int id = resources.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_name", key,
                    name.replace(" ", "_").replace(",", "_")), "string", packageName);
            // getIdentifier returns 0 when no such string exists, and the raw name is shown
            // instead.
            labels.add(id == 0 ? name : resources.getString(id));
        }
        // An empty list gives an empty string.
        return TextUtils.join(", ", labels);
    }
}
