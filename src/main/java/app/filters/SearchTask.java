/*
 * Holds the state shared by every queued search: each filter option's enabled flag, the listener
 * and request id, loading and finished flags, and the delivered result. start() records the
 * caller's settings and hands the task to its TaskDispatcher; the subclass's execute() does the
 * work, and deliverResult() stores the result and passes the task back to the dispatcher. Copies
 * carry filter states and progress flags but start with no result. Most accessors synchronize on
 * the task because several threads read the same flags.
 */
package app.filters;

import android.content.Context;
import android.text.TextUtils;

import com.norvezo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SearchTask implements Cloneable {
    public boolean classicMode;
    public SearchListener listener;
    /**
     * Maps each FilterOption object to its Boolean enabled state, loaded from shared preferences.
     */
    public final HashMap filterStates;
    /**
     * True when the address or filters changed since the last start; start clears it after
     * queuing.
     */
    public boolean fresh;
    public final TaskDispatcher host;
    public boolean loading;
    public boolean finished;
    public int requestId;
    public Object result;
    public boolean resultReady;
    public final int type;

    /**
     * Copies filter states into a new map, so later toggles on either task leave the other's map
     * alone. result, resultReady and classicMode are not copied.
     */
    public SearchTask(SearchTask t) {
        this.requestId = -1;
        this.listener = null;
        this.loading = false;
        this.finished = false;
        this.fresh = true;
        this.result = null;
        this.resultReady = false;
        this.classicMode = true;

        this.type = t.type;
        this.host = t.host;

        this.filterStates = new HashMap();
        this.filterStates.clear();
        for (Map.Entry entry : (Set<Map.Entry>) t.filterStates.entrySet()) {
            this.filterStates.put(entry.getKey(), entry.getValue());
        }

        this.requestId = t.requestId;
        this.listener = t.listener;
        this.loading = t.loading;
        this.finished = t.finished;
        this.fresh = t.fresh;
    }

    public SearchTask(Context context, TaskDispatcher dispatcher, FilterGroup[] filters) {
        this.requestId = -1;
        this.listener = null;
        this.loading = false;
        this.finished = false;
        this.fresh = true;
        this.result = null;
        this.resultReady = false;
        this.classicMode = true;

        // Every task built this way has type 1, which submit uses to cancel earlier tasks of the
        // same kind.
        this.type = 1;
        this.host = dispatcher;
        this.filterStates = new HashMap();
        if(filters != null) {
            for(FilterGroup g : filters) {
                if(g == null) {
                    continue;
                }
                int count = g.getOptionCount();
                for(int i = 0; i < count; i++) {
                    FilterOption o = g.getOption(i);
                    // Preference keys are "filterKey" plus the option name, so options with the
                    // same name in different groups share one stored flag.
                    String key = o.optionName;
                    //Populate searchtask filter states. Defaulting to false (filter disabled).
                    this.filterStates.put(o, context.getSharedPreferences("filtersharedprefs", Context.MODE_PRIVATE).getBoolean("filterKey" + key, false));
                }
            }
        }
    }

    public abstract void execute();

    //Cancels every queued task of the same type, then queues this one and wakes the queue.
    public final void submit() {
        TaskQueueThread queue = (TaskQueueThread)host.taskQueue;
        synchronized(queue.lock) {
            // This walks queue.completed but appends to pending, so a task added here is not
            // cancelled by a later submit until it has moved into completed.
            for(SearchTask task : (ArrayList<SearchTask>) queue.completed) {
                if(task.type == type) {
                    task.cancel();
                }
            }
            queue.pending.add(this);
            queue.lock.notifyAll();
        }
    }

    public final void reset() {
        this.clearResult();
    }

    /**
     * Requires this to be a GpsSearchTask, since the cast throws for any other subclass. A null
     * address means search by location, a non-empty one searches by address, and an empty one only
     * sends the enter-location error to the listener, if there is one.
     */
    public final void start(boolean classic, SearchListener listener, int requestId) {
        this.classicMode = classic;
        this.requestId = requestId;
        this.listener = listener;
        GpsSearchTask task = (GpsSearchTask)this;
        boolean canSearch = task.address == null || !TextUtils.isEmpty(task.address);
        if(canSearch) {
            if(this.listener != null) {
                this.listener.onLoading();
            }
            synchronized(this) {
                loading = false;
                // A set waitingForLocation makes the first execute fetch a position before
                // searching.
                task.waitingForLocation = (task.address == null);
                task.requestingUpdates = false;
                task.timedOut = false;
                this.host.enqueue(this, false);
                // The queued copy carries the change; this task counts as fresh again only after
                // a later change of address or filters.
                fresh = false;
            }
        } else {
            if(this.listener == null) {
                return;
            }
            boolean useDefaultMessage = TextUtils.isEmpty("");
            String text = useDefaultMessage ? task.context.getString(R.string.search_error_enter_location) : "";
            this.listener.onError(text);
        }
    }

    public final void cancel() {
        this.finish();
    }

    /**
     * Marks the task finished, after which isDone reports true.
     */
    public final synchronized void finish() {
        this.finished = true;
    }

    /**
     * fresh is cleared only while the task is not done, so a finished or cancelled task keeps its
     * flag. The result is stored under the lock before the dispatcher gets the task, so the
     * dispatcher sees it as ready.
     */
    public final void deliverResult(List res) {
        if(!this.isDone()) {
            this.fresh = false;
        }
        synchronized(this) {
            this.result = res;
            this.resultReady = true;
        }
        this.host.dispatch(this);
    }

    public final Object fetchResult() {
        return this.getResult();
    }

    public final synchronized Object getResult() {
        return this.result;
    }

    public final synchronized void clearResult() {
        this.result = null;
        this.resultReady = false;
    }

    /**
     * Done means finished, or reported active by the queue thread's isActive; a task that is
     * neither counts as not done.
     */
    public final boolean isDone() {
        boolean done;
        synchronized(this) {
            done = this.finished;
        }
        if(!done) {
            TaskQueueThread queue = (TaskQueueThread)this.host.taskQueue;
            if(!queue.isActive(this)) {
                return false;
            }
        }
        return true;
    }

    public boolean isActive() {
        return this.isLoading();
    }

    public final synchronized boolean isLoading() {
        return this.loading;
    }

    public final boolean hasResult() {
        return this.isResultReady();
    }

    public final synchronized boolean isResultReady() {
        return this.resultReady;
    }

    /**
     * Options that were never loaded into the map count as disabled.
     */
    public final boolean isFilterEnabled(FilterOption opt) {
        HashMap states = this.filterStates;
        if(states.containsKey(opt)) {
            return (boolean)states.get(opt);
        }
        return false;
    }

    /**
     * Joins the names of enabled options whose group key matches, separated by commas. E.g.
     * enabled options a and b under brands give "a,b", in HashMap order. The trailing comma is
     * dropped, and no match gives "".
     */
    public final String getSelectedFilters(String filterCategory) {
        String result = "";
        Iterator it = this.filterStates.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            if((Boolean) pair.getValue()) {
                FilterOption opt = (FilterOption) pair.getKey();
                FilterGroup g = opt.filter;
                if(g != null && TextUtils.equals(filterCategory, g.key)) {
                    result += opt.optionName + ",";
                }
            }
        }
        return !TextUtils.isEmpty(result)? result.substring(0, result.length() - 1) : result;
    }

    public final void updateLoading(boolean loading) {
        this.setLoading(loading);
    }

    public final synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }
}
