package app.search;

import android.view.View;
import android.widget.ExpandableListView;

import m1.AnimatedExpandableListAdapter;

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
		// groupIndex is the position captured when the view was bound, so it stays valid only
		// until the groups change.
		int groupPosition = groupIndex;
		AnimatedExpandableListAdapter owner = adapter;
		ExpandableListView listView;

		// mode 0 toggles the group; any other mode only expands it, so tapping the offer never
		// collapses details.
		switch(mode) {
		// Toggles the expansion of the group
		case 0:
			listView = owner.listView;

			// A null list view means the adapter is not attached yet, and the click is ignored.
			if(listView != null) {
				if(listView.isGroupExpanded(groupPosition)) {
					owner.listView.animateCollapse(groupPosition);
				} else {
					owner.listView.animateExpand(groupPosition);
				}
			}

			break;

		// Expands the group if it is still collapsed
		default:
			listView = owner.listView;

			if(listView != null && !listView.isGroupExpanded(groupPosition)) {
				owner.listView.animateExpand(groupPosition);
			}
		}
	}
}
