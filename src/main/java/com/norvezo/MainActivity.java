/*
 * Hosts the app's screens and acts as the hub between them and a headless TaskFragment that owns
 * the alert manager and the active search task. Other components register ready, stop and result
 * listeners here; every listener collection is guarded by the activity's own monitor. Notifying
 * methods copy the listeners under that lock and call them outside it. trackScreen builds
 * screen-view hits for the tracker kept on CFNApplication. onCreate must run before the alert and
 * search helpers can return anything, because they all read taskFragment and return null or do
 * nothing while it is null.
 */
package com.norvezo;

import util.ViewUtils;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Window;

import androidx.activity.EdgeToEdge;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.internal.gtm.zzbx;

import tasks.ReadyListener;
import d1.ScreenTracker;
import tasks.StopListener;
import tasks.TaskFragment;

import app.alerts.Alert;
import app.alerts.AlertManager;
import app.alerts.AlertWaiter;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.search.LoadingFragment;

import app.filters.ResultCallback;
import app.filters.SearchTask;

import o1.Tracker;

public class MainActivity extends BaseActivity
                          implements     ScreenTracker {
    /**
     * Set in onCreate, either to the fragment the FragmentManager already holds under
     * "tag_task_fragment" or to a newly added one; null before onCreate.
     */
    public TaskFragment taskFragment = null;

    /**
     * Maps a request code to the ResultCallback used by dispatchResult; holds at most one callback
     * per code.
     */
    public final SparseArray resultListeners = new SparseArray();

    public final ArrayList readyListeners = new ArrayList();

    public final ArrayList stopListeners = new ArrayList();

    /**
     * Becomes true in notifyReadyListeners and never goes back to false; addReadyListener reads it
     * to call late listeners at once.
     */
    public boolean ready = false;

    /**
     * Sends one screen-view hit named by the argument, and only when the application object is a
     * CFNApplication; otherwise nothing is tracked.
     */
    @Override
    public final void trackScreen(String name) {
        Application app = getApplication();

        if (app instanceof CFNApplication) {
            CFNApplication cfnApp = (CFNApplication) app;
            Tracker tracker;

            // Create the tracker lazily on first use
            synchronized (cfnApp) {
                // Checking and creating under the application's lock means concurrent calls create
                // only one tracker, which later calls reuse.
                if (cfnApp.tracker == null) {
                    cfnApp.tracker = zzbx.zzg(cfnApp).zzc().newTracker();
                }

                tracker = cfnApp.tracker;
            }

            // Stores the screen name on the tracker under "&cd" before the hit map is sent.
            tracker.set("&cd", name);

            HashMap hitBuilder = new HashMap();
            HashMap products   = new HashMap();
            ArrayList promotions = new ArrayList();
            List impressions     = new ArrayList();

            hitBuilder.put("&t", "screenview");
            // The sent map starts as a copy of the builder, so it already carries the "screenview"
            // hit type.
            HashMap hits = new HashMap(hitBuilder);

            Iterator iterator = promotions.iterator();

            if (iterator.hasNext()) {
                iterator.next();
                ViewUtils.indexedKey("&promo", 1);
                throw null;
            }

            iterator = impressions.iterator();

            if (iterator.hasNext()) {
                iterator.next();
                ViewUtils.indexedKey("&pr", 1);
                throw null;
            }

            // Product list indexes start at 1, as with the "&promo" and "&pr" keys above.
            int i = 1;

            for (Map.Entry entry : (Set<Map.Entry>) products.entrySet()) {
                List list = (List) entry.getValue();
                String str = ViewUtils.indexedKey("&il", i);

                iterator = list.iterator();

                if (iterator.hasNext()) {
                    iterator.next();
                    str.concat(ViewUtils.indexedKey("pi", 1));
                    throw null;
                }

                // Entries with an empty name add no key, but i still advances, so for names "A",
                // "" and "B" keys are made only for indexes 1 and 3.
                if (!TextUtils.isEmpty((CharSequence) entry.getKey())) {
                    hits.put(str.concat("nm"), entry.getKey());
                }

                i++;
            }

            tracker.send(hits);
        }
    }

    /**
     * Returns the manager's welcome alert unless its message matches the message stored as
     * dismissed; returns null when there is no task fragment, no manager or no welcome data.
     */
    public final Alert getLastAlert() {
        Alert alert = null;

        TaskFragment task = taskFragment;

        if (task != null) {
            AlertManager manager = task.alertManager;

            if (manager != null) {
                synchronized (manager) {
                    // The dismissal date is read from preferences only while the cached value is
                    // null, so after one successful parse later calls reuse the cached Date.
                    if (manager.lastDismissed == null) {
                        String dismissedAt = manager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS)
                                .getString("pref_last_alert_dismissed", "");

                        if (!TextUtils.isEmpty(dismissedAt)) {
                            try {
                                // A parse failure is ignored and leaves the field null, so the
                                // next call reads and parses the preference again.
                                manager.lastDismissed = AlertManager.DATE_FORMAT.parse(dismissedAt);
                            } catch (Exception e) {}
                        }
                    }

                    Date lastDismissed = manager.lastDismissed;
                    String dismissedMessage;

                    // The current alert counts as dismissed when its message was stored as dismissed
                    boolean dismissed = manager.welcomeData != null
                            && !TextUtils.isEmpty(dismissedMessage = manager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS)
                                    .getString("pref_last_alert_dismissed_message", ""))
                            && TextUtils.equals(dismissedMessage, manager.welcomeData.welcomeMessage);

                    // An empty stored message never counts as a match, so a welcome alert is shown
                    // until its exact message has been stored as dismissed.
                    if (!dismissed) {
                        alert = manager.welcomeData;
                    }
                }
            }
        }

        return alert;
    }

    /**
     * Returns the fragment's current search only if its type equals the requested type, else null;
     * for example, a running search of type 2 is not returned for a request for type 1.
     */
    public final SearchTask getActiveSearch(int type) {
        SearchTask task = null;

        TaskFragment fragment = taskFragment;

        if (fragment != null) {
            SearchTask search = fragment.searchTask;

            if (search != null && search.type == type) {
                task = search;
            }
        }

        return task;
    }

    public final void notifyStopListeners() {
        // The listeners are copied under the lock and called after it is released, so a listener
        // may add or remove listeners without changing the list being iterated.
        ArrayList copy = new ArrayList();

        synchronized (this) {
            Iterator iterator = stopListeners.iterator();

            while (iterator.hasNext()) {
                StopListener listener = (StopListener) iterator.next();

                copy.add(listener);
            }
        }

        Iterator iterator = copy.iterator();

        while (iterator.hasNext()) {
            StopListener listener = (StopListener) iterator.next();

            if (listener != null) {
                ((LoadingFragment) listener).resetPendingAlert();
            }
        }
    }

    /**
     * Marks the activity ready and calls onReady on every listener registered so far, outside the
     * lock.
     */
    public final void notifyReadyListeners() {
        ArrayList copy = new ArrayList();

        synchronized (this) {
            Iterator iterator = readyListeners.iterator();

            while (iterator.hasNext()) {
                ReadyListener listener = (ReadyListener) iterator.next();

                copy.add(listener);
            }

            // Setting ready in the same locked block as the copy means each listener added before
            // this point is in the copy, and each one added later sees ready in addReadyListener;
            // so one registration gets exactly one onReady call.
            ready = true;
        }

        Iterator iterator = copy.iterator();

        while (iterator.hasNext()) {
            ReadyListener listener = (ReadyListener) iterator.next();

            // addReadyListener does not reject null, so null entries may be in the list and are
            // skipped here.
            if (listener != null) {
                listener.onReady();
            }
        }
    }

    /**
     * Returns true only when a callback is registered for the code; the callback receives arg and
     * stays registered until removeResultListener is called.
     */
    public final boolean dispatchResult(int requestCode,
                                        Object arg) {
        boolean res = false;
        ResultCallback callback;

        synchronized (this) {
            callback = (ResultCallback) resultListeners.get(requestCode);
        }

        if (callback != null) {
            res = true;
            // The callback runs outside the activity lock, so it may register or remove result
            // listeners itself.
            callback.onResult(arg);
        }

        return res;
    }

    /**
     * Asks the alert manager's waiter to fetch alerts by setting a flag and waking threads waiting
     * on its lock; it does nothing while a fetch is already running or when no manager exists.
     */
    public final void requestAlertFetch() {
        TaskFragment tf = taskFragment;

        if (tf != null) {
            AlertManager alertManager = tf.alertManager;

            if (alertManager != null) {
                AlertWaiter waiter = alertManager.waiter;

                synchronized (waiter.lock) {
                    // A request made while a fetch is running is dropped rather than queued.
                    if (!waiter.fetching) {
                        waiter.fetchRequested = true;
                        waiter.lock.notifyAll();
                    }
                }
            }
        }
    }

    @Override
    public final synchronized void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content is set up, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        FragmentManager fm = getSupportFragmentManager();

        // Find the existing task fragment by its tag
        TaskFragment fragment = (TaskFragment)
                                fm.findFragmentByTag("tag_task_fragment");
        // After a configuration change the FragmentManager returns the same fragment, so the
        // existing instance is reused instead of a second one being added.
        taskFragment = fragment;

        // If there is none, create and add it
        if (fragment == null) {
            taskFragment            = new TaskFragment();
            FragmentTransaction t = fm.beginTransaction();
            t.add(taskFragment, "tag_task_fragment");
            t.commit();
        }

        // On recreation from saved state the FragmentManager restores the shown fragments, so the
        // loading screen is added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(LoadingFragment.class, false, null, true);
        }
    }

    /**
     * Ignores null and listeners already registered, so one listener is notified at most once per
     * notifyStopListeners call.
     */
    public final synchronized void addStopListener(StopListener listener) {
        if (listener != null && ! stopListeners.contains(listener)) {
            stopListeners.add(listener);
        }
    }

    /**
     * A listener added after notifyReadyListeners has run gets onReady at once, on the calling
     * thread and outside the lock; adding the same listener again after that calls it again.
     */
    public final void addReadyListener(ReadyListener listener) {
        boolean dispatch;

        synchronized (this) {
            if (! readyListeners.contains(listener)) {
                readyListeners.add(listener);
            }

            dispatch = ready;
        }

        if (dispatch && listener != null) {
            listener.onReady();
        }
    }

    /**
     * Replaces any callback already registered for the same request code.
     */
    public final synchronized void putResultListener(int  requestCode,
                                        ResultCallback callback) {
        resultListeners.put(requestCode, callback);
    }

    public final synchronized void removeStopListener(StopListener listener) {
        if (listener != null && stopListeners.contains(listener)) {
            stopListeners.remove(listener);
        }
    }

    public final synchronized void removeReadyListener(ReadyListener listener) {
        if (readyListeners.contains(listener)) {
            readyListeners.remove(listener);
        }
    }

    /**
     * Removing a code that has no callback has no effect.
     */
    public final synchronized void removeResultListener(int requestCode) {
        resultListeners.remove(requestCode);
    }
}
