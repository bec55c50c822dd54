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
 * Opens the filter panel on the results page or closes it when already open; the results fragment
 * is told of filter changes.
 */
public final class ResultsFilterClickListener implements View.OnClickListener {

    public final TextView filterLabel;
    public final TextView filterValue;
    public final ImageView filterIcon;
    public final ImageView filterNotch;
    public final MainResultsFragment results;

    public ResultsFilterClickListener(MainResultsFragment results, TextView filterLabel, TextView filterValue, ImageView filterIcon, ImageView filterNotch) {
        this.results = results;
        this.filterLabel = filterLabel;
        this.filterValue = filterValue;
        this.filterIcon = filterIcon;
        this.filterNotch = filterNotch;
    }

    @Override
    public final void onClick(View view) {
        // A fragment present in the filter container means the panel is open, so this click pops
        // it.
        if (results.n().B(R.id.pages_results_filter_layout) == null) {
            FilterFragment frag = new FilterFragment();
            frag.search = results.loadingSearch;
            frag.filters = results.filters;
            // The results fragment receives the panel's callbacks so it can refilter the list.
            frag.listener = results;

            n0_2 g = results.n();
            g.getClass();
            a_2 ft = new a_2(g);
            // Set animations
            ft.b = R.anim.filter_expand;
            ft.c = R.anim.filter_collapse;
            ft.d = R.anim.filter_expand;
            ft.e = R.anim.filter_collapse;

            // Added to the back stack so back closes the panel and the stack listener can restore
            // the header.
            ft.f(R.id.pages_results_filter_layout, frag, null, 1);
            ft.c();
            ft.e(false);

            // The label is hidden while the panel is open and its value highlighted, with the
            // white notch in use.
            filterLabel.setVisibility(View.INVISIBLE);
            int color = ViewUtils.getColor(results.m(), R.color.cfn_blue_highlight);
            filterValue.setTextColor(color);
            color = ViewUtils.getColor(results.m(), R.color.cfn_blue_highlight);
            filterIcon.setColorFilter(color);

            filterNotch.setImageResource(R.drawable.header_white_notch);
        }
        else results.n().P();
    }
}
