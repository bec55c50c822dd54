/*
 * Handles clicks on a search result group's controls by driving the adapter's expandable list.
 * Mode 0 toggles the group between expanded and collapsed with animation, and any other mode only
 * expands it. While the adapter has no list view, clicks do nothing.
 */
package app.search;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Click listener for a group.
 */
public final class GroupClickListener implements View.OnClickListener {
	public final int mode;
	public final SearchResultsAdapter adapter;
	public final int groupIndex;

	public GroupClickListener(SearchResultsAdapter adapter, int groupIndex, int mode) {
		this.mode = mode;
		this.adapter = adapter;
		this.groupIndex = groupIndex;
	}

	@Override
	public void onClick(View v) {
		ExpandableListView listView;

		// Mode 0 is used by the group's details button, and mode 1 by its special offer badge.
		switch(mode) {
		// Toggles the expansion of the group
		case 0:
			listView = adapter.listView;

			if(listView != null) {
				if(listView.isGroupExpanded(groupIndex)) {
					adapter.listView.animateCollapse(groupIndex);
				} else {
					adapter.listView.animateExpand(groupIndex);
				}
			}

			break;

		// Expands the group if it is still collapsed
		default:
			listView = adapter.listView;

			if(listView != null && !listView.isGroupExpanded(groupIndex)) {
				adapter.listView.animateExpand(groupIndex);
			}
		}
	}
}
