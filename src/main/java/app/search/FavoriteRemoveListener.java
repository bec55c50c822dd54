package app.search;

import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.widget.y_2;

import storage.FavoritesSaver;

import java.util.ArrayList;

/**
 * Confirms removal of the favorite at a fixed index captured when the dialog was built.
 */
public final class FavoriteRemoveListener implements DialogInterface.OnClickListener {

	public final FavoritesFragment fragment;
	public final int index;

	public FavoriteRemoveListener(FavoritesFragment fragment, int index) {
		this.fragment = fragment;
		this.index = index;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		y_2 favorites = fragment.favorites;
		if(favorites != null) {
			int index = this.index;
			// Bounds are rechecked under the list lock because the list may have shrunk since the
			// dialog opened.
			synchronized(favorites) {
				if(index >= 0 && index < ((ArrayList) favorites.d_3).size()) {
					// favorite removed, hand the update to the favorites handler
					((ArrayList) favorites.d_3).remove(index);
					((Handler) favorites.c).post(new FavoritesSaver(5, favorites));
				}
			}
		}
	}

}
