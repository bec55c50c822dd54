package app.filter;

import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.material.datepicker.c_2;
import com.google.android.material.datepicker.l_2;
import com.google.android.material.datepicker.p_2;
import com.google.android.material.datepicker.y_2;

import java.util.Calendar;

public final class SelectionClickListener implements View.OnClickListener {
    public final Object target;
    public final int position;
    public final int kind;

    public SelectionClickListener(int position, int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
        this.position = position;
    }

    /**
     * Kind 0 toggles an expandable group; any other kind picks a date and clamps it to the
     * picker's bounds.
     */
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        int position = this.position;
        Object target = this.target;
        switch (kind) {
            case 0:
                FilterAdapter filterAdapter = (FilterAdapter) target;
                ExpandableListView expandableListView = filterAdapter.listView;
                if (expandableListView != null) {
                    if (expandableListView.isGroupExpanded(position)) {
                        filterAdapter.listView.collapseGroupAnimated(position);
                        return;
                    } else {
                        filterAdapter.listView.expandGroupAnimated(position);
                        return;
                    }
                } else {
                    return;
                }
            default:
                y_2 source = (y_2) target;
                p_2 selected = p_2.a(position, source.c.X.b);
                l_2 picker = source.c;
                c_2 bounds = picker.W;
                p_2 lowerBound = bounds.a;
                Calendar calendar = lowerBound.a;
                Calendar calendar2 = selected.a;
                // A date before the lower bound is replaced by the lower bound, one after the
                // upper bound by the upper bound.
                if (calendar2.compareTo(calendar) < 0) {
                    selected = lowerBound;
                } else {
                    p_2 upperBound = bounds.b;
                    if (calendar2.compareTo(upperBound.a) > 0) {
                        selected = upperBound;
                    }
                }
                picker.X(selected);
                picker.Y(1);
                return;
        }
    }
}
