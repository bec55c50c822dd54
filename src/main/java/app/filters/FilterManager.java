package app.filters;

import android.content.Context;
import android.content.res.Resources;

import com.norvezo.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds filter groups from R.array.search_filters and starts the loader thread at once.
 */
public final class FilterManager {

    public final Context context;
    public final FilterListener listener;

    public final FilterGroup[] filters;
    /**
     * SimpleDateFormat is not thread-safe; it is shared but used only by the single loader thread.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); // dates are stored as UTC
    static {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(tz);
    }

    public final FilterOptionsLoader worker = new FilterOptionsLoader(this);
    /**
     * Starts true so getFilters() returns null until the worker clears it.
     */
    public boolean loading = true;

    /**
     * Constructor.
     */
    public FilterManager(Context context, FilterListener listener) {
        // assign resources
        this.context = context;
        this.listener = listener;

        // initialize available search filters
        Resources resources = context.getResources();
        FilterGroup[] groups = null;
        String[] keys = null;
        try {
            keys = resources.getStringArray(R.array.search_filters);
        } catch (Exception e) {
        }
        if (keys != null) {
            groups = new FilterGroup[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                Resources res = context.getResources();
                String packageName = context.getPackageName();
                int nameResId = 0;
                try {
                    nameResId = res.getIdentifier(String.format(Locale.US, "search_filter_%s_name", key), "string", packageName);
                } catch (Exception e) {
                }
                // A key without a search_filter_<key>_name string leaves a null slot, which the
                // loader skips.
                groups[i] = (nameResId == 0) ? null : new FilterGroup(key, nameResId);
            }
        }
        // This is assigned before worker.start(); the thread start makes the array visible to the
        // worker.
        this.filters = groups;

        // start thread to load available filter options for all filters
        worker.start();

        // request loading of filter options
        synchronized (worker.lock) {
            // Sets pending under lock, so the request survives even if run() has not reached
            // wait() yet.
            worker.pending = true;
            worker.lock.notifyAll();
        }
    }

    /**
     * Returns an array, with filter groups and its options.
     *
     * @return array, with filters, <code>null</code> if not available.
     */
    public final FilterGroup[] getFilters() {
        // gain exclusive access
        synchronized (this) {
            // wait for loading completion
            if (true == loading)
                return null;
        }

        // provide known filter groups
        return filters;
    }
}
