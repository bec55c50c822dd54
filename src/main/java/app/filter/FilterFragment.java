/*
 * Hosts the filter dialog as a fragment. onCreate makes the adapter, onActivityCreated fills it
 * with one group per filter except the "card" group and restores checks, and onCreateView wires
 * the list and the cancel, apply and reset buttons. On a fresh start the search task and filter
 * groups come from what the fields already hold. After recreation they are fetched from
 * MainActivity using the search type saved in onSaveInstanceState. Per-option checks survive
 * recreation through bundle keys built from the group and option position.
 */
package app.filter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.norvezo.MainActivity;
import com.norvezo.R;

import tasks.TaskFragment;
import base.BaseActivity;

import app.filters.FilterManager;
import app.filters.SearchTask;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class FilterFragment extends Fragment {
    /**
     * This is the task whose filter states seed the checks and receive them on Apply. It may be
     * null, which leaves every option unchecked at first.
     */
    public SearchTask search = null;
    public app.filters.FilterGroup[] filters = null;
    public FilterListener listener = null;
    public FilterAdapter adapter = null;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialogs_filter, viewGroup, false);
        ((ExpandableListView) inflate.findViewById(R.id.dialogs_filter_list)).setAdapter(this.adapter);
        inflate.findViewById(R.id.dialogs_filter_cancel).setOnClickListener(new FilterClickListener(this, 0));
        inflate.findViewById(R.id.dialogs_filter_apply).setOnClickListener(new FilterClickListener(this, 1));
        inflate.findViewById(R.id.dialogs_filter_reset).setOnClickListener(new FilterClickListener(this, 2));
        return inflate;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        FilterAdapter filterAdapter = this.adapter;
        if (filterAdapter != null) {
            for (int i = 0; i < filterAdapter.groups.size(); i++) {
                ArrayList arrayList = ((FilterGroup) filterAdapter.groups.get(i)).items;
                for (int i2 = 0; i2 < arrayList.size(); i2++) {
                    FilterItem[] filterItemArr = (FilterItem[]) arrayList.get(i2);
                    for (int i3 = 0; i3 < filterItemArr.length; i3++) {
                        if (filterItemArr[i3] != null) {
                            // The second number is the option's index within its group, because
                            // rows hold two options. For example, group 1, row 2, slot 1 gives the
                            // key "filter_info_1_5".
                            bundle.putBoolean(String.format(Locale.US, "filter_info_%d_%d", i, (i2 * 2) + i3), filterItemArr[i3].checked);
                        }
                    }
                }
            }
        }
        SearchTask searchTask = this.search;
        if (searchTask != null) {
            // The task's type serves as its id, which onActivityCreated passes to getActiveSearch.
            bundle.putInt("filter_search_id", searchTask.type);
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        app.filters.FilterGroup[] filterGroupArr;
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            baseActivity.trackScreen("Search Filters");
            // After recreation the fields start null, so search and filters are fetched again. Any
            // other activity type leaves them null.
            if (bundle != null && (baseActivity instanceof MainActivity)) {
                MainActivity mainActivity = (MainActivity) baseActivity;
                search = mainActivity.getActiveSearch(bundle.getInt("filter_search_id", -1));
                TaskFragment taskFragment = mainActivity.taskFragment;
                FilterManager filterManager;
                // Without a task fragment or filter manager, filters becomes null and no groups
                // are added.
                if (taskFragment != null && (filterManager = taskFragment.filterManager) != null) {
                    filterGroupArr = filterManager.getFilters();
                } else {
                    filterGroupArr = null;
                }
                this.filters = filterGroupArr;
            }
        }
        int i2;
        if (this.filters != null) {
            i2 = 0;
            while (true) {
                filterGroupArr = this.filters;
                if (i2 >= filterGroupArr.length) {
                    break;
                }
                // Because "card" is skipped, adapter group indexes, and so the bundle keys, count
                // only the groups that are shown, not positions in filters.
                if (!TextUtils.equals(filterGroupArr[i2].key, "card")) {
                    FilterAdapter filterAdapter = this.adapter;
                    filterAdapter.groups.add(new FilterGroup(filterGroupArr[i2], this.search));
                    filterAdapter.notifyDataSetChanged();
                }
                i2++;
            }
        }
        FilterAdapter filterAdapter = this.adapter;
        // Saved checks override those seeded from the task. An option with no saved key falls back
        // to unchecked.
        if (bundle != null) {
            for (i2 = 0; i2 < filterAdapter.groups.size(); i2++) {
                ArrayList items = ((FilterGroup) filterAdapter.groups.get(i2)).items;
                for (int j = 0; j < items.size(); j++) {
                    FilterItem[] filterItemArr = (FilterItem[]) items.get(j);
                    for (int k = 0; k < filterItemArr.length; k++) {
                        FilterItem filterItem = filterItemArr[k];
                        if (filterItem != null) {
                            filterItem.checked = bundle.getBoolean(String.format(Locale.US, "filter_info_%d_%d", i2, (j * 2) + k), false);
                        }
                    }
                }
            }
            filterAdapter.notifyDataSetChanged();
            return;
        }
        // On a fresh start, the checks that FilterGroup seeded from the task stay as they are.
        Objects.requireNonNull(filterAdapter);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The adapter is created before any view, so onCreateView and onActivityCreated find it
        // already set.
        adapter = new FilterAdapter(this);
    }
}
