/*
 * Hosts the favorites list screen. onCreate makes a main-looper handler, and onCreateView binds
 * the shared adapter to the list. onActivityCreated takes the favorites store and image cache from
 * the main activity's task fragment, registers the adapter with both, and refreshes the list.
 * onDestroy undoes both registrations. Removal dialog 0 is built here from the index the group
 * listener passes.
 */
package app.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.FavoritesStore;

import base.BaseActivity;
import base.BaseFragment;

import com.norvezo.MainActivity;
import com.norvezo.R;

import app.image.ImageCache;

import tasks.TaskFragment;

public class FavoritesFragment extends BaseFragment {

	public final FavoritesAdapter adapter = new FavoritesAdapter(this);

	/**
	 * Created in onCreate on the activity's main looper; the adapter posts its change
	 * notifications through it.
	 */
	public Handler handler = null;
	/**
	 * These stay null unless the activity is a MainActivity with a task fragment; the adapter
	 * treats null as no favorites and no images.
	 */
	public FavoritesStore favorites = null;
	public ImageCache imageCache = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pages_favorites, container, false);

		// get the favorite list and tell it about our data source
		ExpandableListView list = v.findViewById(R.id.pages_favorites_list);
		list.setAdapter(adapter);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FavoritesStore favorites = this.favorites;
		FavoritesAdapter adapter = this.adapter;
		if(favorites != null) {
			synchronized(favorites) {
				// Unregistering is done under the store's lock, like the other access to its
				// lists.
				if(adapter != null && favorites.observers.contains(adapter)) {
					favorites.observers.remove(adapter);
				}
			}
		}

		if(imageCache != null) {
			imageCache.removeListener(adapter);
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args, Bundle data) {
		switch(id) {
		case 0:
			int index = -1;
			// Missing args or a missing key both leave the index at -1, and then no dialog is
			// built.
			if(args != null) {
				index = args.getInt("favorite_index", -1);
			}

			if(index != -1) {
				return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialogs_remove_favorite_message)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new FavoriteRemoveListener(this, index))
					.create();
			} else {
				return null;
			}

		default:
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		BaseActivity activity = (BaseActivity) getActivity();
		if(activity != null) {
			activity.trackScreen("Favorites");
		}
	}

	@Override
	public synchronized void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		BaseActivity activity = (BaseActivity) getActivity();
		if(activity != null && activity instanceof MainActivity) {

			TaskFragment taskFragment = ((MainActivity) activity).taskFragment;
			favorites = (taskFragment != null ? taskFragment.favorites : null);

			imageCache = (taskFragment != null ? taskFragment.imageCache : null);

			FavoritesStore favorites = this.favorites;
			if(favorites != null) {
				favorites.addObserver(adapter);
			}

			if(imageCache != null) {
				imageCache.addListener(adapter);
			}

			// Refreshes the list once the store is known, because views built earlier saw no
			// favorites.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		handler = new Handler(getActivity().getMainLooper());
	}

}
