package ui;

import android.view.ViewTreeObserver;

import app.search.MainResultsFragment;

/**
 * Layout callback of a page: kind 2, the results page has been laid out, so its map can be fitted.
 */
public final class LayoutCallbacks implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object owner;

    public LayoutCallbacks(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {
        // Runs on every layout pass while registered; other kinds do nothing.
        if (kind == 2) {
            MainResultsFragment page = (MainResultsFragment) owner;
            // Set first, so fitMapToResults runs with laidOut already true.
            page.laidOut = true;
            page.fitMapToResults();
        }
    }
}
