/*
 * Feeds the favorites list. Each saved station is one group: its header shows the image, name,
 * address and buttons, and its child shows brand, network and label lists. When the store is empty
 * or absent, a single placeholder group of type 1 with an empty-state layout stands in, and its
 * child is a blank view. The fragment's store and image cache are read on each call. Change
 * callbacks from either are posted to the fragment's handler, so notifyDataSetChanged runs on that
 * handler's thread.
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

import app.filters.GasStation;

import app.image.ImageCache;
import app.image.ImageCacheListener;

import m1.AnimatedExpandableListAdapter;

import results.ResultsObserver;

public final class FavoritesAdapter extends AnimatedExpandableListAdapter implements ResultsObserver, ImageCacheListener {

	public final FavoritesFragment fragment;

	public FavoritesAdapter(FavoritesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFavoritesUpdated() {
		// With no handler yet the change is dropped; the refresh in
		// FavoritesFragment.onActivityCreated covers the first load.
		Handler handler = fragment.handler;
		if(handler != null) {
			handler.post(new NotifyDataSetChangedRunnable(this, 1));
		}
	}

	@Override
	public void onImagesUpdated() {
		Handler handler = fragment.handler;
		if(handler != null) {
			handler.post(new NotifyDataSetChangedRunnable(this, 0));
		}
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Guards the placeholder group: getChild returns null there, so the station fields below
		// could not be read.
		if(getFavoriteCount() == 0) {
			// empty favorites group, don't display any childs
			return new View(fragment.getActivity());
		}

		if(convertView == null) {
			LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.pages_favorites_child, parent, false);
		}

		// The child's data is the group's station, since each group holds exactly one station.
		GasStation info = (GasStation) getChild(groupPosition, childPosition);
		Resources res = fragment.getActivity().getResources();
		String packageName = fragment.getActivity().getPackageName();

		TextView brand = convertView.findViewById(R.id.pages_favorites_child_brand);
		brand.setText(info.brand);

		TextView network = convertView.findViewById(R.id.pages_favorites_child_network);
		network.setText(info.network);

		TextView fuels = convertView.findViewById(R.id.pages_favorites_child_fuels);
		fuels.setText(info.fuelLabels(res, packageName));

		TextView comforts = convertView.findViewById(R.id.pages_favorites_child_comforts);
		comforts.setText(info.comfortLabels(res, packageName));

		TextView facilities = convertView.findViewById(R.id.pages_favorites_child_facilities);
		facilities.setText(info.facilityLabels(res, packageName));

		//Phone number:
		View phoneLayout = convertView.findViewById(R.id.pages_favorites_child_phone);
		TextView phoneText = convertView.findViewById(R.id.pages_favorites_child_phone_number);

		String phone = "";
		if(!TextUtils.isEmpty(phone)) {
			phoneLayout.setVisibility(View.VISIBLE);
			phoneText.setText(phone);
			phoneLayout.setOnClickListener(new StationClickListener(this, phone, 2));
		} else {
			phoneLayout.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(getFavoriteCount() > 0) {
			FavoritesStore favorites = fragment.favorites;
			if(favorites != null) {
				// Lookup is by group index only; childPosition plays no part.
				return favorites.get(groupPosition);
			}
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition) {
		// The child type is the reverse of the group type: the placeholder group (1) gets child
		// type 0, and a station group (0) gets 1.
		int groupType = getGroupType(groupPosition);
		if(groupType == 1) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getGroupCount() {
		// Never returns 0: 0 stations give 1 placeholder group, and 3 stations give 3 groups.
		int favoriteCount = getFavoriteCount();
		if(favoriteCount > 0) {
			return favoriteCount;
		} else {
			return 1;
		}
	}

	public int getFavoriteCount() {
		FavoritesStore favorites = fragment.favorites;
		if(favorites != null) {
			int size;
			// The size is read under the store's lock, the same lock FavoriteRemoveListener holds
			// while removing a station.
			synchronized(favorites) {
				size = favorites.stations.size();
			}
			return size;
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(getFavoriteCount() > 0) {
			FavoritesStore favorites = fragment.favorites;
			if(favorites != null) {
				return favorites.get(groupPosition);
			}
		}

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
		if(getFavoriteCount() > 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getGroupTypeCount() {
		// Two group types, matching getGroupType: 0 for stations and 1 for the placeholder.
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(getFavoriteCount() == 0) {
			// empty favorites group, display the empty group view
			if(convertView != null && convertView.getId() == R.id.pages_favorites_group_empty) {
				return convertView;
			}

			LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.pages_favorites_group_empty, parent, false);

			return convertView;
		}

		// Headers have two layouts, expanded and collapsed, told apart by root id. A recycled view
		// of the wrong kind, or one left from the empty layout, is replaced by a fresh inflate.
		if(convertView == null || (isExpanded && convertView.getId() != R.id.pages_favorites_group_expanded) || (!isExpanded && convertView.getId() != R.id.pages_favorites_group)) {
			int layout = (isExpanded ? R.layout.pages_favorites_group_expanded : R.layout.pages_favorites_group);

			LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(layout, parent, false);
		}

		GasStation info = (GasStation) getGroup(groupPosition);

		ImageView mapImage = convertView.findViewById(R.id.pages_favorites_group_map);
		Bitmap map = null;

		// Without a cache, or with no cached image for this station, the no-image drawable is
		// shown instead.
		ImageCache imageCache = fragment.imageCache;
		if(imageCache != null) {
			map = imageCache.getImage(info);
		}

		// this view will either contain the gas station image, or a "no image" placeholder
		if(map == null) {
			mapImage.setImageResource(R.drawable.no_image);
		} else {
			mapImage.setImageBitmap(map);
		}

		mapImage.setOnClickListener(new StationClickListener(this, info, 1));

		TextView name = convertView.findViewById(R.id.pages_favorites_group_name);
		// The stored name is parsed as HTML and shown as plain text, so markup is stripped and
		// entities become characters.
		name.setText(Html.fromHtml(info.name).toString());

		TextView address = convertView.findViewById(R.id.pages_favorites_group_address);
		address.setText(info.formatAddress(true));

		ImageView logo = convertView.findViewById(R.id.iv_cardlock);
		if(info.comfortNames.contains("CARDLESS_ACCEPTANCE")) {
			logo.setVisibility(View.VISIBLE);
		} else {
			logo.setVisibility(View.GONE);
		}

		View remove = convertView.findViewById(R.id.pages_favorites_group_remove);
		// On the remove button, action 0 opens the removal dialog; on details, action 1 toggles
		// expansion.
		remove.setOnClickListener(new FavoriteGroupClickListener(this, groupPosition, 0));

		View details = convertView.findViewById(R.id.pages_favorites_group_details);
		details.setOnClickListener(new FavoriteGroupClickListener(this, groupPosition, 1));

		// Only collapsed headers carry a divider, and it is hidden on the last group. With 3
		// groups, groups 0 and 1 show it and group 2 does not.
		if(!isExpanded) {
			View divider = convertView.findViewById(R.id.pages_favorites_group_divider);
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
		// Ids are positions, which shift when a favorite is removed.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
