/*
 * Runs a click action chosen by code. Only code 0 does anything: it treats the target as the
 * results page, closes that page's filter panel if open, and opens the favorites page; other codes
 * do nothing.
 */
package app.search;

import android.view.View;

import base.BaseActivity;

import com.norvezo.R;

public final class MultiActionClickListener implements View.OnClickListener {

    public final int action;
    public final Object target;

    public MultiActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // With action 0, a target of any other type makes this cast throw
                // ClassCastException.
                MainResultsFragment results = (MainResultsFragment) target;
                if (results.getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout) != null) {
                    results.getChildFragmentManager().popBackStack();
                }

                ((BaseActivity) results.getActivity()).showFragment(FavoritesFragment.class, true, null, false);
                break;
        }
    }
}
