/*
 * Handles the three buttons of the filter dialog, chosen by action. Action 0 closes the dialog.
 * Action 1 copies the dialog's choices into the search task and may rerun the search before
 * closing. Any other value (2 from the fragment) unchecks every option in place. Edits made in the
 * dialog live only in FilterItem objects until action 1 copies them out.
 */
package app.filter;

import android.content.Context;
import android.view.View;

import app.filters.FilterOption;
import app.filters.GpsSearchTask;
import app.filters.SearchTask;
import app.search.MainResultsFragment;
import app.search.SearchCallbackImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class FilterClickListener implements View.OnClickListener {
    public final int action;
    public final FilterFragment fragment;

    public FilterClickListener(FilterFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Closing pops the parent fragment's child back stack and writes nothing back, so
                // pending checks are dropped.
                fragment.getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case 1:
                FilterAdapter adapter = fragment.adapter;
                SearchTask searchTask = fragment.search;
                if (searchTask != null) {
                    Iterator i = adapter.groups.iterator();
                    while (i.hasNext()) {
                        Iterator j = ((FilterGroup) i.next()).items.iterator();
                        while (j.hasNext()) {
                            FilterItem[] itemArr = (FilterItem[]) j.next();
                            for (FilterItem filterItem : itemArr) {
                                FilterOption filterOption = filterItem.info;
                                boolean checked = filterItem.checked;
                                HashMap map = searchTask.filterStates;
                                // Only options the task already tracks in filterStates are
                                // updated; other options shown in the dialog are ignored.
                                if (map.containsKey(filterOption)) {
                                    // A changed option is stored under "filterKey" plus its option
                                    // name in private preferences, and the task is marked fresh.
                                    // An unchanged dialog therefore leaves fresh as it was.
                                    if (((Boolean) map.get(filterOption)).booleanValue() != checked) {
                                        ((GpsSearchTask) searchTask).context.getSharedPreferences("filtersharedprefs", Context.MODE_PRIVATE).edit().putBoolean("filterKey" + filterOption.optionName, checked).apply();
                                        searchTask.fresh = true;
                                    }
                                    map.put(filterOption, Boolean.valueOf(checked));
                                }
                            }
                        }
                    }
                } else {
                    // With no search task nothing is copied; this only checks that the adapter
                    // exists.
                    Objects.requireNonNull(adapter);
                }
                FilterListener listener = fragment.listener;
                if (listener != null) {
                    MainResultsFragment mainResultsFragment = (MainResultsFragment) listener;
                    GpsSearchTask gpsSearchTask = mainResultsFragment.loadingSearch;
                    // The results fragment's loading search is restarted only when it is marked
                    // fresh, with a new callback bound to that fragment.
                    if (gpsSearchTask != null && gpsSearchTask.fresh) {
                        gpsSearchTask.hasCachedLocation = gpsSearchTask.hasFix;
                        gpsSearchTask.start(gpsSearchTask.classicMode, new SearchCallbackImpl(mainResultsFragment), 1);
                    }
                }
                fragment.getParentFragment().getChildFragmentManager().popBackStack();
                break;
            default:
                FilterAdapter filterAdapter = fragment.adapter;
                // Reset only clears the FilterItem flags and redraws. The search task and stored
                // preferences keep their values until Apply.
                for (int i2 = 0; i2 < filterAdapter.groups.size(); i2++) {
                    ArrayList items = ((FilterGroup) filterAdapter.groups.get(i2)).items;
                    for (int j2 = 0; j2 < items.size(); j2++) {
                        FilterItem[] itemArr2 = (FilterItem[]) items.get(j2);
                        for (int k = 0; k < itemArr2.length; k++) {
                            FilterItem filterItem2 = itemArr2[k];
                            if (filterItem2 != null) {
                                filterItem2.checked = false;
                            }
                        }
                    }
                }
                filterAdapter.notifyDataSetChanged();
                break;
        }
    }
}
