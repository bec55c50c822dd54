package app.search;

import android.view.View;
import android.widget.TextView;

import com.norvezo.R;

import s1.ResultListener;

/**
 * Runnable that performs one of several deferred tasks, selected by its kind.
 */
public final class DeferredTask implements Runnable {
	/**
	 * kind picks the branch in run(): 1 hands arg to a listener, 0 updates the results header;
	 * target must be of the type that branch casts to.
	 */
	public final int kind, arg;
	public final Object target;

	public DeferredTask(int value, int kind, Object target) {
		this.kind = kind;
		this.target = target;
		arg = value;
	}

	@Override
	public void run() {
		switch(kind) {
		// Hands the argument to the result listener
		case 1:
			((ResultListener) target).onResult(arg);

			break;

		// Sets the search result header to the argument provided
		case 0:
			// Does nothing once the fragment's root view is gone, so a task posted before the view
			// was destroyed is harmless.
			MainResultsFragment fragment = (MainResultsFragment) target;
			View root = fragment.getView();

			if(root != null) {
				TextView header = root.findViewById(R.id.pages_results_main_header);

				header.setText(fragment.requireContext().getString(R.string.pages_results_main_title, arg));

				View view = root.findViewById(R.id.pages_results_main_list_header_map);

				if(view != null) {
					// The map header and divider show only while there is at least one group;
					// INVISIBLE keeps their space in the layout.
					view.setVisibility(fragment.resultsAdapter.getGroupCount() > 0? View.VISIBLE : View.INVISIBLE);
				}

				view = root.findViewById(R.id.pages_results_main_map_divider);

				if(view != null) {
					view.setVisibility(fragment.resultsAdapter.getGroupCount() > 0? View.VISIBLE : View.INVISIBLE);
				}
			}

			break;

		}
	}
}
