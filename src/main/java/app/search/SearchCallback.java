/*
 * Reports a running search back to the home page as dialogs: an error shows the error dialog with
 * its message, and loading shows the loading dialog linked to the current search task. Every kind
 * value takes the same path.
 */
package app.search;

import android.os.Bundle;

import app.filters.SearchListener;

public final class SearchCallback implements SearchListener {

    public final int kind;
    public final HomeFragment fragment;

    public SearchCallback(HomeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onError(String message) {
        switch (kind) {
            case 0:
            default:
                Bundle args = new Bundle();
                args.putString("error_string", message);
                fragment.showDialog(HomeFragment.DIALOG_ERROR, args);
                break;
        }
    }

    @Override
    public final void onLoading() {
        switch (kind) {
            case 0:
            default:
                Bundle args = new Bundle();
                // -1 when no search task is present; onCreateDialog() looks the search up by this
                // id.
                args.putInt("loading_search_id", fragment.searchRequest != null ? fragment.searchRequest.type : -1);
                fragment.showDialog(HomeFragment.DIALOG_LOADING, args);
                break;
        }
    }
}
