/*
 * Holds the stations found by a search as an expandable list in which each group is one station
 * and its child row shows that station's details. Results are staged: while updating is set,
 * addPending and clearPending edit a pending list under lock, and applyPending then copies it into
 * the shown groups list under the adapter's own monitor and notifies the list. Favorites and image
 * changes are reported back by posting a NotifyRunnable to the fragment's handler.
 */
package app.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.FavoritesStore;
import androidx.appcompat.widget.StationClickListener;

import com.norvezo.R;

import results.ResultsObserver;
import app.image.ImageCache;
import app.image.ImageCacheListener;
import app.filters.GasStation;
import m1.AnimatedExpandableListAdapter;

import java.util.ArrayList;

/**
 * Adapter to store and display the GasStation objects retrieved by a search.
 */
public final class SearchResultsAdapter extends AnimatedExpandableListAdapter implements ResultsObserver, ImageCacheListener {
	public final MainResultsFragment fragment;

	public SearchResultsAdapter(MainResultsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFavoritesUpdated() {
		// Posting to the fragment's handler runs the refresh on that handler's thread instead of
		// the caller's. If the fragment has no handler, the update is dropped.
		Handler handler = fragment.handler;

		if(handler != null) {
			handler.post(new NotifyRunnable(this, NotifyRunnable.UPDATED));
		}
	}

	@Override
	public void onImagesUpdated() {
		Handler handler = fragment.handler;

		if(handler != null) {
			handler.post(new NotifyRunnable(this, NotifyRunnable.RESET));
		}
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		int isFavorite;

		// A recycled row is reused when given, since every child uses the same layout and the same
		// child type.
		if(convertView == null) {
			convertView = ((LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pages_results_main_child, parent, false);
		}

		GasStation item = (GasStation) getChild(groupPosition, childPosition);
		View row = convertView.findViewById(R.id.pages_results_main_child_special_offer);
		View rowDetail = convertView.findViewById(R.id.pages_results_main_child_special_offer_divider);

		// The offer row and its divider appear only when the flag is set and the note is
		// non-empty, which is the same test getGroupView uses for the offer badge.
		if(item.flag && !TextUtils.isEmpty(item.note)) {
			TextView offerText = convertView.findViewById(R.id.pages_results_main_child_special_offer_text);

			row.setVisibility(View.VISIBLE);
			rowDetail.setVisibility(View.VISIBLE);
			offerText.setText(item.note);
		} else {
			row.setVisibility(View.GONE);
			rowDetail.setVisibility(View.GONE);
		}

		Resources resources = fragment.requireContext().getResources();
		String packageName = fragment.requireContext().getPackageName();

		((TextView) convertView.findViewById(R.id.pages_results_main_child_brand)).setText(item.brand);
		((TextView) convertView.findViewById(R.id.pages_results_main_child_network)).setText(item.network);
		((TextView) convertView.findViewById(R.id.pages_results_main_child_fuels)).setText(item.fuelLabels(resources, packageName));
		((TextView) convertView.findViewById(R.id.pages_results_main_child_comforts)).setText(item.comfortLabels(resources, packageName));
		((TextView) convertView.findViewById(R.id.pages_results_main_child_facilities)).setText(item.facilityLabels(resources, packageName));

		row = convertView.findViewById(R.id.pages_results_main_child_phone);
		rowDetail = convertView.findViewById(R.id.pages_results_main_child_phone_number);

		if(!TextUtils.isEmpty("")) {
			row.setVisibility(View.VISIBLE);
			((TextView) rowDetail).setText("");
			row.setOnClickListener(new StationClickListener(this, "", 3));
		} else {
			row.setVisibility(View.GONE);
		}

		row = convertView.findViewById(R.id.pages_results_main_child_favorites);

		FavoritesStore favorites = fragment.favorites;

		// The favorites button is only shown for stations that are not favorites yet
		if(favorites != null) {
			synchronized(favorites) {
				isFavorite = favorites.indexOf(item) != -1? 1 : 0;
			}
		} else {
			// Without a favorites store, the station counts as a favorite, so the add button stays
			// hidden.
			isFavorite = 1;
		}

		if(isFavorite == 0) {
			row.setVisibility(View.VISIBLE);
			row.setOnClickListener(new ItemClickListener(this, item, 1));
		} else {
			row.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getChildType(int groupPosition) {
		return 1;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	// The lock guards the pending list and the update state; the shown list is guarded by the adapter itself
	public final Object lock = new Object();
	/**
	 * updating is true from the start of an update (MainResultsFragment.showResults) until
	 * applyPending(); dirty records whether pending differs from what was last applied.
	 */
	public boolean updating = false, dirty = false;
	/**
	 * groups is what the list shows. pending is the next result set, built between the start of an
	 * update and applyPending.
	 */
	public final ArrayList<GasStation> groups = new ArrayList<GasStation>(), pending = new ArrayList<GasStation>();

	public void addPending(GasStation item) {
		synchronized(lock) {
			// Edits made outside an update throw instead of changing the pending list.
			if(!updating) {
				throw new RuntimeException("Cannot update SearchResultsAdapter unless beginUpdate() is called");
			}

			// Null items and stations already pending (by equals) are skipped, so each station
			// appears at most once. Only an actual addition marks the list dirty.
			if(item != null && !pending.contains(item)) {
				pending.add(item);
				dirty = true;
			}

			return;
		}
	}

	public void clearPending() {
		synchronized(lock) {
			if(!updating) {
				throw new RuntimeException("Cannot update SearchResultsAdapter unless beginUpdate() is called");
			}

			// Clearing a list that is already empty does not mark it dirty.
			if(pending.size() > 0) {
				dirty = true;
			}

			pending.clear();

			return;
		}
	}

	@Override
	public synchronized Object getChild(int groupPosition, int childPosition) {
		// The child position is ignored: a group's child is the same station as the group, shown
		// as its detail row.
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public synchronized Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public synchronized int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// A recycled view is reused only if its root id matches the layout for the current
		// expansion state. Otherwise the other layout is inflated, because collapsed and expanded
		// groups use different layouts.
		if(convertView == null || (isExpanded && convertView.getId() != R.id.pages_results_main_group_expanded) || (!isExpanded && convertView.getId() != R.id.pages_results_main_group)) {
			convertView = ((LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(isExpanded? R.layout.pages_results_main_group_expanded : R.layout.pages_results_main_group, parent, false);
		}

		GasStation item = (GasStation) getGroup(groupPosition);
		ImageView icon = convertView.findViewById(R.id.pages_results_main_group_map);
		ImageCache imageCache = fragment.imageCache;
		// If there is no image cache or no cached image, the placeholder is shown. onImagesUpdated
		// refreshes the list when it is told that images changed.
		Bitmap image = imageCache != null? imageCache.getImage(item) : null;

		if(image == null) {
			icon.setImageResource(R.drawable.no_image);
		} else {
			icon.setImageBitmap(image);
		}

		icon.setOnClickListener(new ItemClickListener(this, item, 0));
		((TextView) convertView.findViewById(R.id.pages_results_main_group_name)).setText(Html.fromHtml(item.name).toString());
		((TextView) convertView.findViewById(R.id.pages_results_main_group_address)).setText(item.formatAddress(true));
		((TextView) convertView.findViewById(R.id.pages_results_main_group_distance)).setText(fragment.requireContext().getString(R.string.pages_results_main_group_distance, item.distance));
		icon = convertView.findViewById(R.id.iv_cardlock);

		if(item.comfortNames.contains("CARDLESS_ACCEPTANCE")) {
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		convertView.findViewById(R.id.pages_results_main_group_details).setOnClickListener(new GroupClickListener(this, groupPosition, 0));

		View offer = convertView.findViewById(R.id.pages_results_main_group_special_offer);

		if(item.flag && !TextUtils.isEmpty(item.note)) {
			offer.setVisibility(View.VISIBLE);
			offer.setOnClickListener(new GroupClickListener(this, groupPosition, 1));
		} else {
			offer.setVisibility(View.GONE);
		}

		// The divider exists only in the collapsed layout and is hidden under the last group. For
		// example, with 5 groups only position 4 hides it.
		if(!isExpanded) {
			View divider = convertView.findViewById(R.id.pages_results_main_group_divider);

			if(groupPosition != getGroupCount() - 1) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift whenever groups is replaced, so they are not
		// stable.
		return false;
	}

	/**
	 * Ends an update: it clears updating and, if dirty is set, replaces groups with the contents
	 * of pending. Locks are taken as lock, then this, and other code holding both must use the
	 * same order to avoid deadlock. notifyDataSetChanged runs after both locks are released.
	 * Example: clearPending on 3 shown stations plus two addPending calls leaves groups holding
	 * those 2, and the list is notified. A call made while not updating does nothing.
	 */
	public void applyPending() {
		boolean refresh;

		synchronized(lock) {
			refresh = false;

			if(updating) {
				updating = false;
				refresh = dirty;

				if(refresh) {
					synchronized(this) {
						groups.clear();

						for(GasStation station : pending) {
							groups.add(station);
						}
					}
				}
			}
		}

		if(refresh) {
			notifyDataSetChanged();
		}
	}
}
