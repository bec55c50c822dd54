/*
 * Click handler whose behaviour is chosen by kind, with target and position supplying its data.
 * Any kind other than 0 does nothing.
 */
package app.filter;

import android.view.View;
import android.widget.ExpandableListView;

public final class SelectionClickListener implements View.OnClickListener {
    /**
     * For kind 0 this is cast to FilterAdapter.
     */
    public final Object target;
    /**
     * For kind 0, the group position to toggle.
     */
    public final int position;
    public final int kind;

    public SelectionClickListener(int position, int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
        this.position = position;
    }

    /**
     * Kind 0 toggles an expandable group.
     */
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                FilterAdapter filterAdapter = (FilterAdapter) target;
                ExpandableListView expandableListView = filterAdapter.listView;
                // Taps are ignored until the adapter has a list view. After that, the group's
                // current expanded state picks an animated collapse or expand.
                if (expandableListView != null) {
                    if (expandableListView.isGroupExpanded(position)) {
                        filterAdapter.listView.animateCollapse(position);
                        return;
                    } else {
                        filterAdapter.listView.animateExpand(position);
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
