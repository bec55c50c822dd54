package results;

/**
 * Told when the stored favorites have changed.
 */
public interface ResultsObserver {
    /**
     * FavoritesSaver calls this on the main thread, after the save and outside the store's lock.
     */
    void onFavoritesUpdated();
}
