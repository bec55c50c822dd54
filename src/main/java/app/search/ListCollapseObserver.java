/*
 * On a data change while the results page's needsRefresh is set, collapses each group of its
 * expandable list and scrolls to the top. The flag is cleared first, so later changes leave the
 * list alone.
 */
package app.search;

import android.database.DataSetObserver;

import com.norvezo.view.AnimatedExpandableListView;

public final class ListCollapseObserver extends DataSetObserver {

    public final MainResultsFragment results;
    public final AnimatedExpandableListView list;

    public ListCollapseObserver(MainResultsFragment results, AnimatedExpandableListView list) {
        this.results = results;
        this.list = list;
    }

    @Override
    public final void onChanged() {
        if (results.needsRefresh) {
            results.needsRefresh = false;
            int count = results.resultsAdapter.getGroupCount();
            for (int i = 0; i < count; ++i) list.collapseGroup(i);
            list.setSelection(0);
        }
    }
}
