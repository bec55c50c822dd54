/*
 * Runs a nearby-station search that first obtains the device position, then posts the filters and
 * the position, or a typed address, to a remote search service. With no address, execute() posts a
 * LocationStarter to the main thread, which registers this task as a LocationListener and
 * re-queues it; fixes arrive through onLocationChanged as GpsSearchStep runnables. isActive()
 * turns a wait over 30 s into timedOut, which the next execute() hands to LocationStarter mode 0.
 * Otherwise execute() performs the HTTP POST and passes the parsed stations to the image cache,
 * the favorites store and the main thread.
 */
package app.filters;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.FavoritesStore;
import androidx.appcompat.widget.GpsSearchStep;

import app.image.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GpsSearchTask extends SearchTask implements LocationListener {
    /**
     * Latitude at index 0 and longitude at index 1; they are sent only when address is null.
     */
    public final double[] coordinates;
    public final ImageCache imageCache;
    public final Context context;
    public final Handler handler;
    public final FavoritesStore favorites;
    /**
     * Elapsed-realtime millis when LocationStarter began requesting updates; isActive measures the
     * 30 s timeout from it.
     */
    public long lastFixTime;
    //Requesting: location updates are being requested.
    public boolean requestingUpdates;
    //Waiting: the search needs a location before it can run.
    public boolean waitingForLocation;
    /**
     * A non-null address replaces the coordinates in the request; start() treats an empty one as
     * an error.
     */
    public String address;
    /**
     * Set by isActive on timeout and cleared by the next execute, so each timeout is acted on
     * once.
     */
    public boolean timedOut;
    public boolean hasFix;
    public boolean hasCachedLocation;

    public GpsSearchTask(Context context, TaskDispatcher dispatcher, FilterGroup[] filters, ImageCache imageCache, FavoritesStore favorites) {
        super(context, dispatcher, filters);
        this.address = null;
        this.coordinates = new double[2];
        this.hasFix = false;
        this.hasCachedLocation = false;
        this.timedOut = false;
        this.waitingForLocation = false;
        this.requestingUpdates = false;
        this.lastFixTime = 0L;

        this.context = context;
        // Bound to the main looper, so posted LocationStarter and GpsSearchStep runnables run on
        // the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.imageCache = imageCache;
        this.favorites = favorites;
    }

    /**
     * Copies location state so the copy resumes where this task stood. requestingUpdates, timedOut
     * and lastFixTime are not copied and start as false, false and 0.
     */
    public GpsSearchTask(GpsSearchTask t) {
        super(t);
        this.coordinates = new double[2];
        this.context = t.context;
        this.handler = new Handler(t.handler.getLooper());
        this.imageCache = t.imageCache;
        this.favorites = t.favorites;

        this.waitingForLocation = t.waitingForLocation;
        this.address = t.address;
        this.coordinates[0] = t.coordinates[0];
        this.coordinates[1] = t.coordinates[1];
        this.hasFix = t.hasFix;
        this.hasCachedLocation = t.hasCachedLocation;
        // Needed because the SearchTask copy constructor resets classicMode to true.
        this.classicMode = t.classicMode;
    }

    /**
     * Takes the first non-null last known fix, checking enabled providers from the end of the list
     * backwards. It falls back to loc only when no provider has one or the service is absent. On
     * success it stores latitude and longitude in the task's coordinates, sets hasFix and returns
     * true; otherwise the task is untouched.
     */
    public static boolean tryLastLocation(GpsSearchTask task, Location loc) {
        LocationManager locationManager = (LocationManager) task.context.getSystemService(Context.LOCATION_SERVICE);
        double[] coordinates = task.coordinates;
        if(null != locationManager) {
            List<String> providers = locationManager.getProviders(true);
            Location lastKnown = null;
            for(int i = providers.size() - 1; i >= 0; i--) {
                String provider = providers.get(i);
                lastKnown = locationManager.getLastKnownLocation(provider);
                if(lastKnown != null) {
                    break;
                }
            }
            if(lastKnown != null) {
                coordinates[0] = lastKnown.getLatitude();
                coordinates[1] = lastKnown.getLongitude();
                task.hasFix = true;
                return true;
            }
        }
        if(loc != null) {
            coordinates[0] = loc.getLatitude();
            coordinates[1] = loc.getLongitude();
            task.hasFix = true;
            return true;
        }
        return false;
    }

    public static void stopUpdates(GpsSearchTask task) {
        // Locking the task keeps these flag changes atomic with respect to execute and isActive,
        // which read them under the same monitor.
        synchronized(task) {
            LocationManager mgr = (LocationManager) task.context.getSystemService(Context.LOCATION_SERVICE);
            task.requestingUpdates = false;
            // Clearing waitingForLocation means the next execute searches with whatever
            // coordinates the task holds.
            task.waitingForLocation = false;
            if(null != mgr) {
                mgr.removeUpdates(task);
            }
        }
    }

    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so spaces become + and commas %2C;
     * any failure yields an empty string.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch(Exception ignorable) {
            return "";
        }
    }

    @Override
    public final Object clone() {
        return new GpsSearchTask(this);
    }

    @Override
    public final void execute() {
        InputStream input = null;
        HttpURLConnection con = null;
        java.util.ArrayList<GasStation> stations = null;
        boolean bWaitingForLocation;
        boolean bPollingTimedOut;
        boolean bHasCachedLocation;
        // Flags are copied under the lock and acted on outside it, so the network work below never
        // holds the monitor.
        synchronized(this) {
            if(requestingUpdates) { //Location updates are still being requested.
                return;
            }
            bWaitingForLocation = waitingForLocation;
            bPollingTimedOut = timedOut;
            bHasCachedLocation = hasCachedLocation;

            // Cleared here so the timeout found in this snapshot is handled by this run only.
            timedOut = false;
        }

        if(bPollingTimedOut) {
            Log.d("StationSearch", "Error! Search timed out searching for location!");
            // Mode 0 stops updates and retries with the last known location before giving up.
            handler.post(new LocationStarter(this, 0));
            return;
        }
        if(bWaitingForLocation) {
            if(bHasCachedLocation) {
                Log.d("StationSearch", "Using existing GPS location!");
                synchronized(this) {
                    updateLoading(false);
                    requestingUpdates = false;
                    waitingForLocation = false;
                }
                // Re-queued with waitingForLocation cleared, so that run skips straight to the
                // network search.
                host.enqueue(this, true);
                return;
            }
            Log.d("StationSearch", "Running a search, looking for a location");
            // Mode 1 starts location requests on the main thread; this run ends without a result.
            handler.post(new LocationStarter(this, 1));
            return;
        }

        Log.d("StationSearch", "Got a location, executing real search");
        URI uri = null;
        try {
            uri = new URI("https", null, "search-service.example", -1, "/api/index.php", null, null);
        } catch(URISyntaxException use) {
        }
        if(uri != null) {
            Log.d("StationSearch", String.format( "Searching with URI [%s]", uri.toASCIIString()));
            boolean success = false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String data = "functionCall=search";
            String location = null;
            // An address takes priority over coordinates whenever one is set. Coordinates go as
            // six-decimal numbers, e.g. 40.7128 becomes lat=40.712800.
            if(null == address) {
                // Locale.US keeps the decimal separator a point whatever the device's locale.
                location = String.format(Locale.US, "&lat=%f&lng=%f", coordinates[0], coordinates[1]);
            } else {
                location = "&address=" + encode(address);
            }
            data = data + location;
            String filters = null;
            String categoryName = "fuel_categories";
            // Each category adds a parameter only when at least one of its options is enabled. The
            // comma-joined value is URL-encoded, e.g. "a,b" becomes "a%2Cb".
            filters = getSelectedFilters(categoryName);
            if(!TextUtils.isEmpty(filters)) {
                data = data + "&" + categoryName + "=" + encode(filters);
            }
            categoryName = "comforts";
            filters = getSelectedFilters(categoryName);
            if(!TextUtils.isEmpty(filters)) {
                data = data + "&" + categoryName + "=" + encode(filters);
            }
            categoryName = "facilities";
            filters = getSelectedFilters(categoryName);
            if(!TextUtils.isEmpty(filters)) {
                data = data + "&" + categoryName + "=" + encode(filters);
            }
            categoryName = "brands";
            filters = getSelectedFilters(categoryName);
            if(!TextUtils.isEmpty(filters)) {
                data = data + "&" + categoryName + "=" + encode(filters);
            }
            categoryName = "networks";
            filters = getSelectedFilters(categoryName);
            if(!TextUtils.isEmpty(filters)) {
                data = data + "&" + categoryName + "=" + encode(filters);
            }
            // The service is always asked for 10 locations.
            data = data + "&numOfLocations=10";
            if(classicMode) {
                data = data + "&classic=true";
            }
            Log.d("StationSearch", "Searching with [" + data + "] (" + data.length() + ")");
            try {
                con = (HttpURLConnection)uri.toURL().openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // The body is pure ASCII (encoded values, Locale.US numbers, fixed names), so its
                // character count equals its UTF-8 byte count.
                con.setRequestProperty("Content-Length", String.valueOf(data.length()));
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream request = con.getOutputStream();
                request.write(data.getBytes("UTF-8"));
                request.close();

                int code = con.getResponseCode();
                String status = con.getResponseMessage();
                // A non-200 body is read from the error stream and still parsed below; stations
                // come only from a body with success true and a sites array.
                if(code != HttpURLConnection.HTTP_OK) {
                    if(status != null) {
                        status = "http response: " + code + " - " + status;
                    } else {
                        status = "http response: " + code;
                    }
                    Log.w("StationSearch", status);
                    input = con.getErrorStream();
                } else {
                    input = con.getInputStream();
                }

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                // Copies the whole body into memory 1024 bytes at a time until read returns -1.
                while (true) {
                    int readLen = input.read(buffer, 0, bufferSize);
                    if (readLen == -1) {
                        break;
                    }
                    out.write(buffer, 0, readLen);
                }
                out.flush();
                try {
                    input.close();
                } catch(Exception ignored) {

                }
                con.disconnect();

                //A malformed response leaves the result empty.
                try {
                    JSONObject response = new JSONObject(new String(out.toByteArray(), "utf-8"));
                    // A missing or non-boolean success field counts as failure.
                    success = false;
                    try {
                        success = response.getBoolean("success");
                    } catch(Exception ignorable) {

                    }
                    if(success) {
                        JSONArray sites = null;
                        try {
                            sites = response.getJSONArray("sites");
                        } catch(Exception ignored) {
                        }
                        // A missing sites array leaves stations null even when success is true.
                        if(sites != null) {
                            stations = GasStation.fromJsonArray(sites);
                        }
                    }
                } catch(Exception ignored) {
                }
            } catch(Exception e) {
                // Connection and I/O failures are only logged; stations stays null and the run
                // continues to delivery.
                e.printStackTrace();
            } finally {
                // Covers exceptions thrown before the in-line close and disconnect above.
                if(input != null) {
                    try {
                        input.close();
                    } catch(Exception ignorable) {

                    }
                }
                if(con != null) {
                    con.disconnect();
                }
            }
        }

        // stations is null on any failure. Both consumers and the posted runnable receive it as it
        // is.
        imageCache.updateImages(stations);
        favorites.refreshFrom(stations);

        // Delivery of the stations, or null, happens on the main thread through the handler.
        handler.post(new GpsSearchStep(2, this, stations));
    }

    @Override
    public final synchronized boolean isActive() {
        boolean result = super.isActive();
        if(result && waitingForLocation && requestingUpdates && SystemClock.elapsedRealtime() - lastFixTime > 30000L) {
            timedOut = true;
            result = false;
            requestingUpdates = false;
            updateLoading(false);
        }
        return result;
    }

    public final void onLocationChanged(Location location) {
        // Each fix is moved to the main looper as step 1 together with the new Location.
        handler.post(new GpsSearchStep(1, this, location));
    }

    public final void onProviderDisabled(String provider) {

    }

    public final void onProviderEnabled(String provider) {

    }

    public final void onStatusChanged(String provider, int i, Bundle extras) {

    }

    public final void setAddress(String s) {
        // TextUtils.equals treats two nulls as equal, so fresh is set exactly when the address
        // changes; e.g. null to "" counts as a change.
        if((address == null && s != null) || (address != null && s == null) || !TextUtils.equals(address, s)) {
            fresh = true;
        }
        address = s;
    }
}
