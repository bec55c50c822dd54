/*
 * Builds the dialog's model for one filter group. It splits the options into rows of two
 * FilterItem objects, with a one-item final row when the count is odd, and seeds each item's
 * checked flag from the search task, or leaves it false when there is no task.
 */
package app.filter;

import app.filters.SearchTask;

import java.util.ArrayList;

public final class FilterGroup {
    public final ArrayList items = new ArrayList();
    public final app.filters.FilterGroup info;

    public FilterGroup(app.filters.FilterGroup group, SearchTask searchTask) {
        info = group;
        if (group != null) {
            int optionCount = info.getOptionCount();
            // Options are laid out two per row.
            for (int i = 0; i < optionCount; i += 2) {
                FilterItem[] filterItemArr;
                // A second option exists only while i is before the last index. With 5 options, i
                // = 0 and i = 2 give pairs and i = 4 gives a single item.
                if (i < optionCount - 1) {
                    filterItemArr = new FilterItem[]{new FilterItem(info.getOption(i)), new FilterItem(info.getOption(i + 1))};
                    if (searchTask != null) {
                        filterItemArr[0].checked = searchTask.isFilterEnabled(filterItemArr[0].info);
                        filterItemArr[1].checked = searchTask.isFilterEnabled(filterItemArr[1].info);
                    }
                } else {
                    FilterItem filterItem = new FilterItem(info.getOption(i));
                    filterItemArr = new FilterItem[]{filterItem};
                    if (searchTask != null) {
                        filterItem.checked = searchTask.isFilterEnabled(filterItem.info);
                    }
                }
                items.add(filterItemArr);
            }
        }
    }
}
