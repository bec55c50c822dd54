package tasks;

/**
 * Told once the task fragment has loaded the filters and built the search.
 */
public interface ReadyListener {
    void onReady();
}
