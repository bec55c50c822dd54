package androidx.appcompat.widget;

import androidx.fragment.app.Fragment;

import app.search.MainResultsFragment;

/**
 * Prepares a new page before BaseActivity.showFragment attaches it (the app's own class, not
 * appcompat's): kind 4 hands the search result arg to the results page.
 */
public final class f0_2 {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public f0_2(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    public final void init(Fragment page) {
        if (kind == 4) {
            ((MainResultsFragment) page).onResult(arg);
        }
    }
}
