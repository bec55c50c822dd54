/*
 * Results-page version of the filter toggle. A click on a closed panel adds a FilterFragment on
 * the child back stack, seeded with the page's loading search and filters and with the page as its
 * listener. A click on an open panel pops the stack. Opening hides the filter label, highlights
 * the value text and icon, and switches the notch image.
 */
package app.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.filter.FilterFragment;

import com.norvezo.R;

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
        // Open or closed is decided by whether the filter container holds a fragment.
        if (results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) == null) {
            FilterFragment frag = new FilterFragment();
            frag.search = results.loadingSearch;
            frag.filters = results.filters;
            frag.listener = results;

            FragmentTransaction ft = results.getChildFragmentManager().beginTransaction();
            // Set animations
            ft.setCustomAnimations(R.anim.filter_expand, R.anim.filter_collapse, R.anim.filter_expand, R.anim.filter_collapse);

            ft.add(R.id.pages_results_filter_layout, frag, null);
            ft.addToBackStack(null);
            ft.commit();

            // INVISIBLE keeps the label's space in the layout, so the header does not shift while
            // the panel is open.
            filterLabel.setVisibility(View.INVISIBLE);
            int color = ContextCompat.getColor(results.getActivity(), R.color.cfn_blue_highlight);
            filterValue.setTextColor(color);
            color = ContextCompat.getColor(results.getActivity(), R.color.cfn_blue_highlight);
            filterIcon.setColorFilter(color);

            filterNotch.setImageResource(R.drawable.header_white_notch);
        }
        else results.getChildFragmentManager().popBackStack();
    }
}
