package tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.FavoritesStore;
import androidx.fragment.app.Fragment;

import app.alerts.AlertConfig;
import app.alerts.AlertManager;
import app.filters.FilterListener;
import app.filters.FilterManager;
import app.filters.GpsSearchTask;
import app.filters.SearchTask;
import app.filters.TaskDispatcher;
import app.filters.TaskHost;
import app.filters.TaskQueueThread;
import app.image.ImageCache;

import base.BaseFragment;

import com.norvezo.MainActivity;

import java.util.concurrent.FutureTask;

/**
 * Retained, view-less fragment that MainActivity adds under "tag_task_fragment". It owns the work
 * that outlives a recreation: the alert manager, the filter manager, the search with its task
 * queue, the favorites and the image cache; its callbacks reach the current MainActivity on the
 * main thread.
 */
public final class TaskFragment extends Fragment implements AlertConfig, FilterListener, TaskHost {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AlertManager alertManager;
    public FilterManager filterManager;
    public TaskDispatcher dispatcher;
    public GpsSearchTask searchTask;
    public FavoritesStore favorites;
    public ImageCache imageCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so these fields survive activity recreation.
        setRetainInstance(true);
        // The application context, so none of these objects holds an activity.
        Context context = requireContext().getApplicationContext();
        imageCache = new ImageCache(context);
        favorites = new FavoritesStore(context);
        dispatcher = new TaskDispatcher(this);
        alertManager = new AlertManager(context, this);
        filterManager = new FilterManager(context, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After a recreation the new activity learns at once that the search is ready.
        if (searchTask != null) {
            ((MainActivity) context).notifyReadyListeners();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alertManager.requestStop();
        filterManager.worker.requestStop();
        TaskQueueThread queue = (TaskQueueThread) dispatcher.taskQueue;
        synchronized (queue.lock) {
            // Set under the lock with notifyAll, so a queue thread waiting on it wakes and sees
            // the stop.
            queue.stopRequested = true;
            queue.lock.notifyAll();
        }
    }

    /**
     * Called on the alert thread once a fetch has ended.
     */
    public void onAlertsLoaded() {
        // Posted because this runs on the alert thread; between recreations there may be no
        // activity, and then no one is told.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.notifyStopListeners();
                }
            }
        });
    }

    /**
     * Called on the loader thread once every filter has its options.
     */
    public void onFilterOptionsUpdated() {
        // Built on the loader thread; searchTask is assigned only on the main thread.
        final GpsSearchTask search = new GpsSearchTask(filterManager.context, dispatcher, filterManager.getFilters(), imageCache, favorites);
        handler.post(new Runnable() {
            @Override
            public void run() {
                searchTask = search;
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.notifyReadyListeners();
                }
            }
        });
    }

    public boolean acceptsTask(SearchTask task) {
        // Results are taken only while a MainActivity is attached.
        return getActivity() instanceof MainActivity;
    }

    /**
     * Hands the result to the page registered for requestId, on the main thread; the page's loading
     * dialog closes first. Returns whether a page took it.
     */
    public boolean deliverResults(final int requestId, final Object result) {
        FutureTask<Boolean> delivery = new FutureTask<Boolean>(() -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return false;
            }
            Object page;
            // The activity's monitor guards resultListeners.
            synchronized (activity) {
                page = activity.resultListeners.get(requestId);
            }
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).dismissDialog();
            }
            // The loading dialog is already dismissed when the result is dispatched.
            return activity.dispatchResult(requestId, result);
        });
        // On the main thread it must run here: posting and then waiting in get would block the
        // main thread on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
        try {
            // Blocks the calling thread until the main thread has run the delivery.
            return delivery.get();
        } catch (Exception e) {
            // An interrupt or an exception from the delivery counts as not taken.
            return false;
        }
    }
}
