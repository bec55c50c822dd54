package tasks;

/**
 * Marks a page that MainActivity.notifyStopListeners tells when the alert fetch has ended.
 */
public interface StopListener {
}
