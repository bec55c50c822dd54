/*
 * Feeds the filter dialog's expandable list. Each group is a FilterGroup whose items are rows of
 * one or two FilterItem options. Group views show the group name, and a tap toggles expansion
 * through SelectionClickListener. Child views show up to two titled checkboxes, each slot wired to
 * a ChildCheckListener that edits the FilterItem and calls notifyDataSetChanged so rows redraw
 * from the items. The fragment's Activity is used for inflating layouts and looking up view ids.
 */
package app.filter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.filters.FilterOption;

import com.norvezo.R;
import com.norvezo.view.CheckBox;

import java.util.ArrayList;

import m1.AnimatedExpandableListAdapter;

public final class FilterAdapter extends AnimatedExpandableListAdapter {
    /**
     * Holds FilterGroup objects in display order. Every group position below is an index into this
     * list.
     */
    public final ArrayList groups = new ArrayList();
    public final FilterFragment fragment;

    public FilterAdapter(FilterFragment filterFragment) {
        super();
        fragment = filterFragment;
    }

    @Override
    public final View getRealChildView(int groupPosition, int childPosition, boolean showDivider, View view, ViewGroup parent) {
        // A recycled view is reused as is. When the row exists, both slots are reset below, so no
        // visibility or listener carries over from the row it showed before.
        if (view == null) {
            view = ((LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialogs_filter_child, parent, false);
        }
        // An out-of-range position gives null. In that case the slots are left as they are and
        // only the divider is set.
        FilterItem[] child = (FilterItem[]) getChild(groupPosition, childPosition);
        if (child != null) {
            Resources resources = fragment.getActivity().getResources();
            String packageName = fragment.getActivity().getPackageName();
            // Slot ids are looked up by name, so i = 0 binds the views ending in _1 and i = 1
            // binds those ending in _2.
            for (int i = 0; i < 2; i++) {
                int i2 = i + 1;
                TextView title = view.findViewById(resources.getIdentifier("dialogs_filter_child_title_" + i2, "id", packageName));
                CheckBox checkBox = view.findViewById(resources.getIdentifier("dialogs_filter_child_check_" + i2, "id", packageName));
                View clickArea = view.findViewById(resources.getIdentifier("dialogs_filter_child_view_" + i2, "id", packageName));
                // A one-option row, which is the last row of a group with an odd option count,
                // hides its second slot and drops that slot's click listener, so a recycled view
                // cannot toggle an item from another row.
                if (i >= child.length) {
                    title.setVisibility(View.GONE);
                    checkBox.setVisibility(View.GONE);
                    clickArea.setOnClickListener(null);
                } else {
                    String str;
                    title.setVisibility(View.VISIBLE);
                    FilterOption filterOption = child[i].info;
                    if (filterOption != null) {
                        str = filterOption.displayName;
                    } else {
                        str = "";
                    }
                    title.setText(str);
                    // The checkbox takes neither clicks nor focus. Taps land on the surrounding
                    // area, whose listener updates the item.
                    checkBox.setClickable(false);
                    checkBox.setFocusable(false);
                    checkBox.setChecked(child[i].checked);
                    checkBox.setVisibility(View.VISIBLE);
                    clickArea.setOnClickListener(new ChildCheckListener(this, child, i, checkBox));
                }
            }
        }
        View divider = view.findViewById(R.id.dialogs_filter_child_divider);
        if (showDivider) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public final int countChildren(int groupPosition) {
        // A position past the end counts as an empty group instead of throwing.
        if (groupPosition < groups.size()) {
            return ((FilterGroup) groups.get(groupPosition)).items.size();
        }
        return 0;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        if (groupPosition < groups.size()) {
            ArrayList arrayList = ((FilterGroup) groups.get(groupPosition)).items;
            if (childPosition < arrayList.size()) {
                return arrayList.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds below reports them as stable.
        return childPosition;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Two layouts are used, one per expanded state. A recycled view is reused only if its root
        // id matches the state wanted; otherwise the matching layout is inflated.
        if (view == null || (isExpanded && view.getId() != R.id.dialogs_filter_group_expanded_layout)
                || (!isExpanded && view.getId() != R.id.dialogs_filter_group_layout)) {
            if (isExpanded) {
                view = ((LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialogs_filter_group_expanded, parent, false);
            } else {
                view = ((LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialogs_filter_group, parent, false);
            }
        }
        FilterGroup group = (FilterGroup) getGroup(groupPosition);
        // Kind 0 makes a tap on the header expand or collapse this group.
        view.setOnClickListener(new SelectionClickListener(groupPosition, 0, this));
        TextView title = view.findViewById(R.id.dialogs_filter_group_title);
        app.filters.FilterGroup groupInfo = group.info;
        if (groupInfo != null) {
            // nameResId is passed as a string resource id, not as text.
            title.setText(groupInfo.nameResId);
        } else {
            title.setText("");
        }
        return view;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable as a whole; only the per-slot click areas react.
        return false;
    }
}
