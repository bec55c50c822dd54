package app.filters;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvezo.R;

/**
 * Runs on the main looper. Mode 0 handles a location timeout: it stops updates and falls back to
 * the last known location. Any other mode starts location updates.
 */
public final class LocationStarter implements Runnable {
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
                GpsSearchTask task = this.task;
                GpsSearchTask.stopUpdates(task);
                // With a last known location the search is queued again so it can run with those
                // coordinates. Without one, a null result ends the search.
                boolean found = GpsSearchTask.tryLastLocation(task, null);
                if(found) {
                    Log.d("StationSearch", "Got a valid GPS location despite the timeout");
                    task.host.enqueue(task, true);
                } else {
                    task.deliverResult(null);
                }
                break;
            default:
                boolean success = false;
                task = this.task;
                synchronized(task) {
                    // Updates are already being requested, so no second request is made.
                    if(task.requestingUpdates) {
                        return;
                    }
                    ((SearchTask)task).updateLoading(true);

                    long d = SystemClock.elapsedRealtime();
                    // Sets the start of the 30 second timeout that isActive checks.
                    task.lastFixTime = d;
                    LocationManager l = (LocationManager) task.context.getSystemService(Context.LOCATION_SERVICE);

                    boolean sc = false;
                    if (null != l) {
                        Criteria c = new Criteria();
                        c.setAccuracy(Criteria.ACCURACY_COARSE);
                        String p = l.getBestProvider(c, true);
                        if(!TextUtils.isEmpty(p)) {
                            try {
                                l.requestLocationUpdates(p, 0, 0.0f, task);
                                task.requestingUpdates = true;
                                success = true;
                                sc = true;
                            } catch(Exception e) {

                            }
                        }
                        // The network and GPS providers are also requested unless the best
                        // provider already covered that one. So several providers may report to
                        // the same listener.
                        boolean bNetwork = TextUtils.equals(LocationManager.NETWORK_PROVIDER, p);
                        if(!bNetwork || !sc) {
                            try {
                                boolean isNetworkEnabled = l.isProviderEnabled("network");
                                if (isNetworkEnabled) {
                                    l.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, task);
                                    task.requestingUpdates = true;
                                    success = true;
                                }
                            } catch (Exception e) {

                            }
                        }
                        boolean bGPS = TextUtils.equals(LocationManager.GPS_PROVIDER, p);
                        if(!bGPS || !sc) {
                            try {
                                boolean isGPSEnabled = l.isProviderEnabled("gps");
                                if (isGPSEnabled) {
                                    l.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, task);
                                    task.requestingUpdates = true;
                                    success = true;
                                }
                            } catch(Exception e) {

                            }
                        }
                    }
                }
                if(!success) {
                    // No provider could be requested, so the code tries the last known coordinates
                    // instead.
                    boolean lastLocationFound = GpsSearchTask.tryLastLocation(task, null);
                    if(lastLocationFound) {
                        Log.d("StationSearch", "Something went wrong setting up the location request, but we've got valid GPS coordinates");
                        ((SearchTask)task).updateLoading(false);
                        GpsSearchTask.stopUpdates(task);
                        success = true;
                    }
                }
                if(!success) {
                    Log.d("StationSearch", "Search complete (failed to retrieve location)");
                    Toast t = Toast.makeText(task.context, R.string.search_error_no_location, Toast.LENGTH_LONG);
                    // 17 is Gravity.CENTER, shown with a fixed vertical offset.
                    t.setGravity(17, t.getXOffset() / 2, 275);
                    t.show();
                    task.deliverResult(null);
                } else {
                    task.host.enqueue(task, true);
                }
        }
    }
}
