// Stand-in for Google Play services analytics (GoogleAnalytics): makes trackers; registered lists them all.
package o1;

import java.util.ArrayList;

public final class Analytics {
    public static final ArrayList<Tracker> registered = new ArrayList<>();

    public Tracker newTracker() {
        Tracker tracker = new Tracker();
        synchronized (registered) {
            registered.add(tracker);
        }
        return tracker;
    }
}
