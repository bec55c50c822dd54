/*
 * Confirms removal of one favorite. On the dialog's button it removes the station at the stored
 * index under the store's lock, then posts a FavoritesSaver with action 5 to the store's handler.
 */
package app.search;

import android.content.DialogInterface;

import androidx.appcompat.widget.FavoritesStore;

import storage.FavoritesSaver;

public final class FavoriteRemoveListener implements DialogInterface.OnClickListener {

	public final FavoritesFragment fragment;
	public final int index;

	public FavoriteRemoveListener(FavoritesFragment fragment, int index) {
		this.fragment = fragment;
		this.index = index;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FavoritesStore favorites = fragment.favorites;
		if(favorites != null) {
			synchronized(favorites) {
				// The bounds check covers a list that shrank after the dialog was built; an
				// out-of-range index removes nothing and saves nothing.
				if(index >= 0 && index < favorites.stations.size()) {
					// favorite removed, hand the update to the favorites handler
					favorites.stations.remove(index);
					favorites.handler.post(new FavoritesSaver(5, favorites));
				}
			}
		}
	}

}
