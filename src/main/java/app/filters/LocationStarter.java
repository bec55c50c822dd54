/*
 * Runs on the main thread as the location half of GpsSearchTask: mode 0 handles a timed-out wait,
 * and any other mode starts location requests. Both paths either re-queue the task through its
 * dispatcher or deliver a null result. Location flags are changed while holding the task's
 * monitor, the same lock that execute and isActive use.
 */
package app.filters;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.norvezo.R;

public final class LocationStarter implements Runnable {
    /**
     * 0 selects the timeout path; every other value starts location requests.
     */
    public final int mode;
    public final GpsSearchTask task;

    public LocationStarter(GpsSearchTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0:
                GpsSearchTask.stopUpdates(task);
                // After a timeout a stored fix is still used. stopUpdates has already cleared
                // waitingForLocation, so the re-queued run searches with it.
                boolean found = GpsSearchTask.tryLastLocation(task, null);
                if(found) {
                    Log.d("StationSearch", "Got a valid GPS location despite the timeout");
                    task.host.enqueue(task, true);
                } else {
                    // With no position at all, the search ends with a null result.
                    task.deliverResult(null);
                }
                break;
            default:
                boolean success = false;
                synchronized(task) {
                    // Requests already registered by an earlier post are not registered a second
                    // time.
                    if(task.requestingUpdates) {
                        return;
                    }
                    task.updateLoading(true);

                    // Starts the 30 s window that GpsSearchTask.isActive checks.
                    task.lastFixTime = SystemClock.elapsedRealtime();
                    LocationManager locationManager = (LocationManager) task.context.getSystemService(Context.LOCATION_SERVICE);

                    boolean bestProviderRequested = false;
                    if (null != locationManager) {
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        String provider = locationManager.getBestProvider(criteria, true);
                        if(!TextUtils.isEmpty(provider)) {
                            try {
                                locationManager.requestLocationUpdates(provider, 0, 0.0f, task);
                                // While requestingUpdates is set, a queued execute returns at once
                                // until stopUpdates or the isActive timeout clears it.
                                task.requestingUpdates = true;
                                success = true;
                                bestProviderRequested = true;
                            } catch(Exception e) {

                            }
                        }
                        // The network and GPS providers are added too unless the best provider is
                        // that same one and its request succeeded. E.g. if the best provider is
                        // network and it registered, only GPS is added, if enabled; if the best
                        // request failed, both are tried.
                        boolean bNetwork = TextUtils.equals(LocationManager.NETWORK_PROVIDER, provider);
                        if(!bNetwork || !bestProviderRequested) {
                            try {
                                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                if (isNetworkEnabled) {
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, task);
                                    task.requestingUpdates = true;
                                    success = true;
                                }
                            } catch (Exception e) {

                            }
                        }
                        boolean bGPS = TextUtils.equals(LocationManager.GPS_PROVIDER, provider);
                        if(!bGPS || !bestProviderRequested) {
                            try {
                                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                if (isGPSEnabled) {
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, task);
                                    task.requestingUpdates = true;
                                    success = true;
                                }
                            } catch(Exception e) {

                            }
                        }
                    }
                }
                // With no request registered, a last known fix lets the search go on with those
                // coordinates instead of failing.
                if(!success) {
                    boolean lastLocationFound = GpsSearchTask.tryLastLocation(task, null);
                    if(lastLocationFound) {
                        Log.d("StationSearch", "Something went wrong setting up the location request, but we've got valid GPS coordinates");
                        task.updateLoading(false);
                        // Clears waitingForLocation so the re-queued run goes straight to the
                        // network search.
                        GpsSearchTask.stopUpdates(task);
                        success = true;
                    }
                }
                if(!success) {
                    Log.d("StationSearch", "Search complete (failed to retrieve location)");
                    Toast t = Toast.makeText(task.context, R.string.search_error_no_location, Toast.LENGTH_LONG);
                    // Shown centred with a fixed vertical offset.
                    t.setGravity(Gravity.CENTER, t.getXOffset() / 2, 275);
                    t.show();
                    // The failure is reported both by the toast and by a null result passed to the
                    // dispatcher.
                    task.deliverResult(null);
                } else {
                    // Re-queued either to wait for updates or to search with the coordinates just
                    // found.
                    task.host.enqueue(task, true);
                }
        }
    }
}
