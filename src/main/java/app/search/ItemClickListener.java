/*
 * Handles two per-station actions from the results list. Mode 0 opens a maps view of the station's
 * address in another app. Any other mode stores the station in the shared favorites store under
 * that store's own lock, posts a save to the store's handler, refreshes the adapter so the add
 * button is hidden on re-bind, and confirms with a toast.
 */
package app.search;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.FavoritesStore;

import com.norvezo.R;

import storage.FavoritesSaver;
import app.filters.GasStation;

import java.util.Locale;

/**
 * Click listener for a station's map thumbnail and its favorites button.
 */
public final class ItemClickListener implements View.OnClickListener {
	public final int mode;
	public final SearchResultsAdapter adapter;
	public final GasStation item;

	public ItemClickListener(SearchResultsAdapter adapter, GasStation item, int mode) {
		this.mode = mode;
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		switch(mode) {
		// OnClickListener for each of the map thumbnails shown in the results page.
		case 0:
			Intent intent;

			// Any exception while building the link or starting the activity is swallowed, so a
			// device with no app for the link leaves the click without effect.
			try {
				intent = new Intent(Intent.ACTION_VIEW);

				intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?sddr=%s&daddr=%s", Uri.encode(item.formatAddress(false)), Uri.encode(item.formatAddress(false)))));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				adapter.fragment.requireContext().startActivity(intent);
			} catch(Exception e) {}

			break;

		// Adds the item to the favorites and confirms it with a toast
		default:
			FavoritesStore favorites = adapter.fragment.favorites;

			if(favorites != null) {
				synchronized(favorites) {
					if(item != null) {
						// A station already in favorites is updated in place rather than added
						// twice, and a null slot at that index is replaced with a fresh copy.
						int index = favorites.indexOf(item);

						if(index == -1) {
							favorites.stations.add(new GasStation(item));
						} else {
							GasStation entry = (GasStation) favorites.stations.get(index);

							if(entry == null) {
								favorites.stations.set(index, new GasStation(item));
							} else {
								entry.copyFrom(item);
							}
						}

						favorites.handler.post(new FavoritesSaver(5, favorites));
					}
				}

				// The refresh makes getRealChildView find this station through indexOf, which
				// hides its favorites button.
				adapter.notifyDataSetChanged();

				Toast toast = Toast.makeText(adapter.fragment.requireContext(), R.string.dialogs_add_favorite_message, Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 200);
				toast.show();
			}
		}
	}
}
