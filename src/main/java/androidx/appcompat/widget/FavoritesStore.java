package androidx.appcompat.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.filters.GasStation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import results.ResultsObserver;

import storage.FavoritesSaver;

/**
 * The app's favorites store. Callers lock on it while they read or change stations;
 * FavoritesSaver writes it to AppPrefs and tells the observers.
 */
public final class FavoritesStore {
    /**
     * The application context, so a store kept across recreations never holds on to an activity.
     */
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this store's lock; FavoritesSaver also reads it under that lock.
     */
    public final ArrayList stations = new ArrayList();
    public final ArrayList observers = new ArrayList();

    public FavoritesStore(Context context) {
        this.context = context.getApplicationContext();
        try {
            // A missing key parses as "[]". Any parse failure leaves the list empty.
            stations.addAll(GasStation.fromJsonArray(new JSONArray(this.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .getString("pref_favorites", "[]"))));
        } catch (Exception e) {
            // no saved favorites
        }
    }

    public final synchronized GasStation get(int index) {
        // An out-of-range index gives null, so get(indexOf(x)) is null when x is no favorite.
        return index >= 0 && index < stations.size() ? (GasStation) stations.get(index) : null;
    }

    /**
     * Index of the favorite with the same uid, or -1.
     */
    public final synchronized int indexOf(GasStation station) {
        // A null station never matches and gives -1.
        for (int i = 0; station != null && i < stations.size(); i++) {
            GasStation favorite = (GasStation) stations.get(i);
            // Null-safe uid comparison; the first favorite with that uid wins.
            if (favorite != null && TextUtils.equals(favorite.uid, station.uid)) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized void addObserver(ResultsObserver observer) {
        // Null and already-registered observers are ignored.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Refreshes the stored favorites from fresh search results of the same stations.
     */
    public final void refreshFrom(List<GasStation> results) {
        boolean changed = false;
        // get and indexOf take the same lock again, which Java allows, so the whole loop is one
        // locked pass.
        synchronized (this) {
            for (int i = 0; results != null && i < results.size(); i++) {
                GasStation favorite = get(indexOf(results.get(i)));
                if (favorite != null) {
                    // Overwrites the stored object in place, so every holder of that favorite sees
                    // the new fields.
                    favorite.copyFrom(results.get(i));
                    changed = true;
                }
            }
        }
        if (changed) {
            // Posted only after the lock is released; FavoritesSaver takes the lock itself on the
            // main thread.
            handler.post(new FavoritesSaver(5, this));
        }
    }
}
