package d1;

/**
 * Sends a screen view for the named screen.
 */
public interface ScreenTracker {
    void trackScreen(String name);
}
