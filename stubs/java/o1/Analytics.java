// Stand-in for Google Play services analytics (GoogleAnalytics): makes trackers.
package o1;

public final class Analytics {
    /**
     * Takes no tracking ID, unlike GoogleAnalytics.newTracker.
     */
    public Tracker newTracker() {
        return new Tracker();
    }
}
