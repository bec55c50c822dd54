/*
 * Snapshots the stations as JSON and copies the observer list under the store's lock, then writes
 * and notifies outside it, so observers run without holding the lock.
 */
package storage;

import android.content.Context;

import androidx.appcompat.widget.FavoritesStore;

import app.filters.GasStation;

import java.util.ArrayList;

import org.json.JSONArray;

import results.ResultsObserver;

/**
 * Posted to the main thread after the favorites changed (kind 5): saves them to AppPrefs, so they
 * survive a restart, and tells the observers.
 */
public final class FavoritesSaver implements Runnable {
    public final int kind;
    public final FavoritesStore favorites;

    public FavoritesSaver(int kind, FavoritesStore favorites) {
        this.kind = kind;
        this.favorites = favorites;
    }

    @Override
    public final void run() {
        JSONArray saved = new JSONArray();
        ArrayList observers;
        synchronized (favorites) {
            for (Object station : favorites.stations) {
                // Null entries are skipped, so the array can be shorter than the list.
                if (station != null) {
                    saved.put(((GasStation) station).toJson());
                }
            }
            observers = new ArrayList(favorites.observers);
        }
        // commit writes synchronously; FavoritesStore's constructor reads this key back when it is
        // built.
        favorites.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("pref_favorites", saved.toString()).commit();
        for (Object observer : observers) {
            ((ResultsObserver) observer).onFavoritesUpdated();
        }
    }
}
