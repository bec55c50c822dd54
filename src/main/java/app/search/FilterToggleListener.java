/*
 * Opens and closes the filter panel inside the home page's child fragment container. A click on a
 * closed panel adds a FilterFragment, seeded with the home page's search task and filter groups,
 * as a back-stack entry and highlights the filter tab. A click on an open panel pops the back
 * stack. The container is read on each click, so no open/closed flag is kept here.
 */
package app.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.filter.FilterFragment;

import com.norvezo.R;

public final class FilterToggleListener implements View.OnClickListener {

    public final TextView filterText;
    public final ImageView filterIcon;
    public final ImageView filterNotch;
    public final HomeFragment fragment;

    public FilterToggleListener(HomeFragment fragment, TextView filterText, ImageView filterIcon, ImageView filterNotch) {
        this.fragment = fragment;
        this.filterText = filterText;
        this.filterIcon = filterIcon;
        this.filterNotch = filterNotch;
    }

    @Override
    public final void onClick(View view) {
        // An empty container means the panel is closed; any fragment found there counts as open.
        if (fragment.getChildFragmentManager().findFragmentById(R.id.pages_home_filter_layout) == null) {
            FilterFragment frag = new FilterFragment();
            frag.search = fragment.searchRequest;
            frag.filters = fragment.filters;

            FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();

            // Set animations
            ft.setCustomAnimations(R.anim.filter_expand, R.anim.filter_collapse, R.anim.filter_expand, R.anim.filter_collapse);

            ft.add(R.id.pages_home_filter_layout, frag, null);
            // The back-stack entry lets popBackStack() and Back remove the panel, and lets
            // HomeFragment see the count drop to zero.
            ft.addToBackStack(null);
            ft.commit();

            // The tab turns highlighted here; HomeFragment.onBackStackChanged() resets it once the back stack
            // empties.
            int color = ContextCompat.getColor(fragment.getActivity(), R.color.cfn_blue_highlight);
            filterText.setTextColor(color);
            color = ContextCompat.getColor(fragment.getActivity(), R.color.cfn_blue_highlight);
            filterIcon.setColorFilter(color);
            filterNotch.setImageResource(R.drawable.header_blue_notch);
        }
        else fragment.getChildFragmentManager().popBackStack();
    }
}
