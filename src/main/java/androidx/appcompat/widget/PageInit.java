package androidx.appcompat.widget;

import androidx.fragment.app.Fragment;

import app.search.MainResultsFragment;

/**
 * Prepares a new page before BaseActivity.showFragment attaches it: kind 4 hands the search
 * result arg to the results page.
 */
public final class PageInit {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public PageInit(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    /**
     * Runs before the page is added, so onResult has the arg before the page has views. Other
     * kinds do nothing.
     */
    public final void init(Fragment page) {
        if (kind == 4) {
            ((MainResultsFragment) page).onResult(arg);
        }
    }
}
