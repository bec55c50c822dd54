// Stand-in for Google Play services analytics: a tracker that keeps and logs every hit it is sent,
// each merged with the values set on the tracker (so a screen view carries "&t" and "&cd").
package o1;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    public final Map<String, String> values = new HashMap<>();
    /**
     * Hits stay in memory; real trackers dispatch them.
     */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(values);
        merged.putAll(hit);
        hits.add(Collections.unmodifiableMap(merged));
        Log.i("Analytics", "hit " + merged);
    }
}
