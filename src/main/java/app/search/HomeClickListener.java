/*
 * Handles clicks on the home page buttons by the action code given at construction. Code 0 starts
 * a device-location search and 1 a search from the entered address. Any other value closes an open
 * filter panel and opens the favorites page.
 */
package app.search;

import android.view.View;

import base.BaseActivity;

import com.norvezo.R;

public final class HomeClickListener implements View.OnClickListener {

    public final int action;
    public final HomeFragment fragment;

    public HomeClickListener(HomeFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: HomeFragment.searchLocation(fragment, false); break;
            case 1: HomeFragment.searchLocation(fragment, true); break;
            default:
                if (fragment.getChildFragmentManager().findFragmentById(R.id.pages_home_filter_layout) != null) {
                    fragment.getChildFragmentManager().popBackStack();
                }
                ((BaseActivity) fragment.getActivity()).showFragment(FavoritesFragment.class, true, null, false);
                break;
        }
    }
}
