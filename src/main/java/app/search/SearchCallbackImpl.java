package app.search;

import android.os.Bundle;

import app.filters.SearchListener;
import app.filters.SearchTask;

/**
 * Forwards search errors and loading state to the results fragment.
 */
public final class SearchCallbackImpl implements SearchListener {
	public final MainResultsFragment owner;

	public SearchCallbackImpl(MainResultsFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onError(String message) {
		Bundle args = new Bundle();

		args.putString("error_string", message);
		// The error dialog carries the error text under "error_string".
		owner.showDialog(HomeFragment.DIALOG_ERROR, args);
	}

	@Override
	public void onLoading() {
		Bundle args = new Bundle();
		SearchTask task = owner.loadingSearch;

		// The loading dialog carries the loading search's type, or -1 when no search is loading.
		args.putInt("loading_search_id", task != null? task.type : -1);
		owner.showDialog(HomeFragment.DIALOG_LOADING, args);
	}
}
