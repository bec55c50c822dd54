package app.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.a_2;
import androidx.fragment.app.n0_2;

import app.filter.FilterFragment;

import com.norvezo.R;

import util.ViewUtils;

/**
 * Opens the filter panel on the home page, or closes it when it is already showing.
 */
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
        // A fragment present in the filter container means the panel is open, so this click pops
        // it instead.
        if (fragment.n().B(R.id.pages_home_filter_layout) == null) {
            FilterFragment frag = new FilterFragment();
            frag.search = fragment.searchRequest;
            frag.filters = fragment.locationTypes;

            n0_2 g = fragment.n();
            g.getClass();
            a_2 ft = new a_2(g);

            // Set animations
            ft.b = R.anim.filter_expand;
            ft.c = R.anim.filter_collapse;
            ft.d = R.anim.filter_expand;
            ft.e = R.anim.filter_collapse;

            // Added to the back stack so the back-stack listener in HomeFragment can restore the
            // tab look when it is popped.
            ft.f(R.id.pages_home_filter_layout, frag, null, 1);
            ft.c();
            ft.e(false);

            // The tab turns highlighted here; HomeFragment.d() resets it once the back stack
            // empties.
            int color = ViewUtils.getColor(fragment.m(), R.color.cfn_blue_highlight);
            filterText.setTextColor(color);
            color = ViewUtils.getColor(fragment.m(), R.color.cfn_blue_highlight);
            filterIcon.setColorFilter(color);
            filterNotch.setImageResource(R.drawable.header_blue_notch);
        }
        else fragment.n().P();
    }
}
