/*
 * Handles taps on a favorites group row. Action 0 opens removal dialog 0 with the row index in a
 * bundle. Any other action toggles the row between expanded and collapsed with an animation.
 */
package app.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

public final class FavoriteGroupClickListener implements View.OnClickListener {

	public final FavoritesAdapter adapter;
	public final int position;
	public final int action;

	public FavoriteGroupClickListener(FavoritesAdapter adapter, int position, int action) {
		this.action = action;
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		switch(action) {
		case 0:
			Bundle b = new Bundle();
			// The "favorite_index" key must match the one FavoritesFragment.onCreateDialog reads,
			// or the dialog sees -1 and is not built.
			b.putInt("favorite_index", position);
			adapter.fragment.showDialog(0, b);
			break;
		default:
			ExpandableListView view = adapter.listView;
			if(view != null) {
				if(view.isGroupExpanded(position)) {
					adapter.listView.animateCollapse(position);
				} else {
					adapter.listView.animateExpand(position);
				}
			}
			break;
		}
	}

}
