package app.search;

import android.os.Bundle;

import app.filters.SearchListener;
import app.filters.SearchTask;

/**
 * Forwards search errors and loading state to the results fragment.
 */
public final class SearchCallbackImpl implements SearchListener {
	public final MainResultsFragment owner;

	public SearchCallbackImpl(MainResultsFragment context) {
		owner = context;
	}

	@Override
	public void onError(String message) {
		Bundle result = new Bundle();

		result.putString("error_string", message);
		// Code 0 carries the error text under "error_string".
		owner.showDialog(0, result);
	}

	@Override
	public void onLoading() {
		Bundle result = new Bundle();
		SearchTask task = owner.loadingSearch;

		// Code 1 carries the loading search's type, or -1 when no search is loading.
		result.putInt("loading_search_id", task != null? task.type : -1);
		owner.showDialog(1, result);
	}
}
