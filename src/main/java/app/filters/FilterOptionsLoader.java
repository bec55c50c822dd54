package app.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.TaskFragment;

/**
 * Worker thread that loads filter options once per pending request, trying the web API first, then
 * cached preferences, then the filter's own static list, and finally clears the manager's loading
 * flag and stops itself.
 */
public final class FilterOptionsLoader extends Thread {

    public final FilterManager manager;

    /**
     * Set by the owner under lock before notifying; run() reads and clears it in the same locked
     * block, so requests that arrive before run() wakes are merged into one.
     */
    public boolean pending = false; // whether loading of filter options is pending
    public boolean stopRequested = false; // if true, thread is stopped
    public final Object lock = new Object(); // used to coordinate local resources between threads

    public FilterOptionsLoader(FilterManager manager) {
        // define thread
        super();
        this.setName(FilterOptionsLoader.class.getName());
        this.setPriority(Thread.NORM_PRIORITY);

        // assign resources
        this.manager = manager;
    }

    // method to load the options of all filters
    public final void loadFilterOptions() {
        // iterate all filters
        for (FilterGroup filter : manager.filters) {
            // validate reference
            if (null == filter)
                continue;

            // card filter loads its options directly
            if (true == TextUtils.equals(filter.key, "card")) {
                // The card filter never contacts the web API and never reads or writes cached
                // options.
                filter.loadOptions(manager.context);
            }
            // all other filters
            else {
                // get filter options from web api
                boolean filterOptionsLoaded = false;

                // get date of last modification of cached filter options
                Date lastModifiedDate = new Date(0);
                // A missing or unparsable timestamp leaves the date at the epoch; the value is
                // only written back after a successful download.
                try {
                    SharedPreferences appPrefs = manager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);
                    lastModifiedDate.setTime(FilterManager.dateFormat.parse(appPrefs.getString(String.format(Locale.US, "pref_search_filter_%s_options_last_update", filter.key), "")).getTime());
                } catch (Exception e) {

                }

                // get name of function to execute
                int functionResId = 0;
                // The filter key selects a string resource named search_filter_<key>_function; a
                // missing resource gives 0 and skips the download.
                try {
                    functionResId = manager.context.getResources().getIdentifier(String.format(Locale.US, "search_filter_%s_function", filter.key), "string", manager.context.getPackageName());
                } catch (Exception e) {

                }

                // abort if function not found
                InputStream is = null;
                if (functionResId > 0) {
                    HttpURLConnection conn = null; // connection to web api

                    // prepare uri to web api
                    URI uri = null;
                    try {
                        // The URI is fixed, so the URISyntaxException branch leaves uri null and
                        // the filter falls back to cached options.
                        uri = new URI("http", null, "service.example", -1, "/api/index.php", null, null);
                    } catch (URISyntaxException e) {

                    }

                    // download data
                    if (null != uri) {
                        // prepare output stream
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(); // where to save data packages

                        // prepare request
                        String functionName = manager.context.getString(functionResId);
                        String functionCall = "";
                        // If encoding fails, the request is sent with an empty functionCall value.
                        try {
                            functionCall = URLEncoder.encode(functionName, "utf-8");
                        } catch (Exception e) {

                        }
                        String param = String.format(Locale.US, "functionCall=%s", functionCall);
                        Log.d("AppLog", "Downloading filter options with URI [" + uri.toASCIIString() + "] and parameters [" + param + "]");

                        // download data in chunks
                        boolean downloaded = false; // set once all data has been received
                        try {
                            // prepare connection
                            conn = (HttpURLConnection) uri.toURL().openConnection();

                            // prepare request
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                            // The length counts chars, not bytes; it matches the body only while
                            // the encoded parameter is ASCII, which URLEncoder output is.
                            conn.setRequestProperty("Content-Length", String.valueOf(param.length()));
                            conn.setDoInput(true);
                            conn.setDoOutput(true);

                            // initialize download
                            OutputStream os = conn.getOutputStream();
                            os.write(param.getBytes("UTF-8"));
                            // Closing the output stream before getResponseCode() ends the request
                            // body.
                            os.close();

                            // execute request
                            int code = conn.getResponseCode();
                            // On a non-200 code the error stream is read instead and still reaches
                            // the JSON parse; an error body that parses as an array is treated as
                            // options.
                            String message = conn.getResponseMessage();

                            // get stream to data packages
                            if (code != HttpURLConnection.HTTP_OK) { // got response indicating error => fetch error message
                                if (message != null)
                                    Log.w("AppLog", "http response: " + code + " - " + message);
                                else
                                    Log.w("AppLog", "http response: " + code);
                                is = conn.getErrorStream();
                            } else { // got successful response => fetch data packages
                                is = conn.getInputStream();
                            }

                            // download data packages
                            byte[] pkgBuffer = new byte[1024]; // download data in small chunks
                            // Reads to end of stream in 1024-byte chunks. getErrorStream() can
                            // return null, in which case read() throws and downloaded stays false.
                            while (true) {
                                // download data chunk
                                int len = is.read(pkgBuffer, 0, pkgBuffer.length);

                                // stop download when end of stream reached
                                if (len == -1)
                                    break;

                                // remember downloaded data in buffer
                                baos.write(pkgBuffer, 0, len);
                            }
                            baos.flush();
                            conn.disconnect();
                            // Only reached after the whole body was read without exception; the
                            // finally block disconnects again, which is harmless.
                            downloaded = true;
                        }
                        // handle exception
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // cleanup
                        finally {
                            if (is != null) try {
                                is.close();
                            } catch (Exception e) {
                            }
                            if (conn != null)
                                conn.disconnect();
                        }

                        // process downloaded data; build objects
                        if (downloaded) {
                            JSONArray objects = null;
                            try {
                                // Malformed or non-array JSON leaves objects null, so the filter
                                // keeps its previous options and falls through to the cache.
                                objects = new JSONArray(new String(baos.toByteArray(), "utf-8"));
                            } catch (Exception e) {

                            }

                            // check object count
                            if (null != objects) {
                                // initialize filter container with known number of options
                                if (objects.length() > 0)
                                    filter.options = new FilterOption[objects.length()];
                                else
                                    filter.options = null;

                                // check number of options possible
                                if (filter.getOptionCount() > 0) {
                                    // iterate all objects and store
                                    for (int i = 0; i < objects.length(); ++i) {
                                        // An entry that is not an object becomes an option of empty
                                        // strings, so no slot stays null.
                                        try {
                                            FilterOption option = new FilterOption(objects.optJSONObject(i), filter);
                                            if ((null != filter.options) && (i >= 0) && (i < filter.options.length))
                                                filter.options[i] = option;
                                        } catch (Exception e) {
                                        }
                                    }

                                    // assume loading successfull
                                    filterOptionsLoaded = true;

                                    // set last update time
                                    lastModifiedDate.setTime(System.currentTimeMillis());
                                }
                            }
                        }
                    }
                }

                // save filter options
                if (filterOptionsLoaded) {
                    // prepare serialization
                    String optionStr = "";

                    // check number of options for serialization
                    int optionCount = filter.getOptionCount();

                    // serialize options
                    if (optionCount > 0) {
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < optionCount; ++i) {
                            // Relies on getOption(i) returning non-null for every index below the
                            // count, which the loop above ensures.
                            FilterOption option = filter.getOption(i);
                            String optionId = option.optionId;
                            String optionName = option.optionName;
                            String displayName = option.displayName;
                            JSONObject object;
                            try {
                                object = new JSONObject();
                                object.put("id", (null != optionId) ? optionId : "");
                                object.put("name", (null != optionName) ? optionName : "");
                                object.put("display", (null != displayName) ? displayName : "");
                            } catch (Exception e) {
                                object = null;
                            }
                            // A null entry is written as JSON null, and FilterOption turns it into
                            // empty strings when reloaded.
                            array.put(object);
                        }

                        // get string representation
                        optionStr = array.toString();
                    }

                    // save in shared preferences
                    SharedPreferences appPrefs = manager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putString(String.format(Locale.US, "pref_search_filter_%s_options", filter.key), optionStr);
                    editor.putString(String.format(Locale.US, "pref_search_filter_%s_options_last_update", filter.key), FilterManager.dateFormat.format(lastModifiedDate));
                    // commit() writes synchronously, which is acceptable on this worker thread.
                    // Options and timestamp are saved together.
                    editor.commit();
                }

                // try to load option from application preferences
                if (!filterOptionsLoaded) {
                    SharedPreferences appPrefs = manager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);
                    String optionStr = appPrefs.getString(String.format(Locale.US, "pref_search_filter_%s_options", filter.key), "");
                    // An empty string means nothing is cached; any parse error below also counts
                    // as not loaded.
                    if (!TextUtils.isEmpty(optionStr)) {
                        try {
                            JSONArray optionsAsJson = new JSONArray(optionStr);
                            int length = optionsAsJson.length();
                            if (length > 0)
                                filter.options = new FilterOption[length];
                            else
                                filter.options = null;
                            // An empty cached array gives no options and falls back to the static
                            // list.
                            if (filter.getOptionCount() > 0) {
                                for (int i = 0; i < optionsAsJson.length(); ++i) {
                                    JSONObject obj = optionsAsJson.getJSONObject(i);
                                    FilterOption option = new FilterOption(obj, filter);
                                    if ((null != filter.options) && (i >= 0) && (i < filter.options.length)) {
                                        filter.options[i] = option;
                                    }
                                }
                                filterOptionsLoaded = true;
                            }
                        } catch (Exception e) {
                            filterOptionsLoaded = false;
                        }
                    }
                }

                // load filter option from static list if all other fail
                if (!filterOptionsLoaded)
                    filter.loadOptions(manager.context);
            }
        }

        // all filters processed
        FilterListener listener; // listener is called once the lock on the filter manager is released
        // The flag is cleared under the manager's monitor, matching getFilters(); the listener is
        // called after the lock is released.
        synchronized (manager) {
            manager.loading = false;
            listener = manager.listener;
        }

        // call listener
        if (null != listener)
            ((TaskFragment) listener).onFilterOptionsUpdated();

        // the end
        requestStop();
    }

    // method to request stop
    public final void requestStop() {
        // Wakes run() so the loop exits after the single load this object performs.
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    /*
    Thread
     */

    @Override
    public final void run() {
        // execution
        boolean isStopRequested;
        boolean isPending;
        // Waits only while nothing is pending or stopped; a spurious wake just loops. A stop takes
        // priority over a pending load seen in the same pass.
        for (; ; ) {
            // wait for next action
            synchronized (lock) {
                // wait for a task
                if ((pending == false) && (stopRequested == false)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                // remember status
                isStopRequested = stopRequested;
                isPending = pending;

                // reset status
                stopRequested = false;
                pending = false;
            }

            // check for stop request
            if (isStopRequested)
                break;

            // load filter options
            if (true == isPending)
                loadFilterOptions();
        }
    }

}
