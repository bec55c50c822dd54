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
 * The app's favorites store (the app's own class, not appcompat's). Callers lock on it while they
 * read or change d_3; FavoritesSaver writes it to AppPrefs and tells the observers in e.
 */
public final class y_2 {
    public final Context context;
    public final Handler c = new Handler(Looper.getMainLooper());
    public final ArrayList d_3 = new ArrayList();
    public final ArrayList e = new ArrayList();

    public y_2(Context context) {
        this.context = context.getApplicationContext();
        try {
            d_3.addAll(GasStation.fromJsonArray(new JSONArray(this.context.getSharedPreferences("AppPrefs", 0)
                    .getString("pref_favorites", "[]"))));
        } catch (Exception e) {
            // no saved favorites
        }
    }

    public final synchronized GasStation d(int index) {
        return index >= 0 && index < d_3.size() ? (GasStation) d_3.get(index) : null;
    }

    /**
     * Index of the favorite with the same uid, or -1.
     */
    public final synchronized int e(GasStation station) {
        for (int i = 0; station != null && i < d_3.size(); i++) {
            GasStation favorite = (GasStation) d_3.get(i);
            if (favorite != null && TextUtils.equals(favorite.uid, station.uid)) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized void h(ResultsObserver observer) {
        if (observer != null && !e.contains(observer)) {
            e.add(observer);
        }
    }

    /**
     * Refreshes the stored favorites from fresh search results of the same stations.
     */
    public final void l(List<GasStation> results) {
        boolean changed = false;
        synchronized (this) {
            for (int i = 0; results != null && i < results.size(); i++) {
                GasStation favorite = d(e(results.get(i)));
                if (favorite != null) {
                    favorite.copyFrom(results.get(i));
                    changed = true;
                }
            }
        }
        if (changed) {
            c.post(new FavoritesSaver(5, this));
        }
    }
}
