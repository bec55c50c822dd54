/*
 * Pairs one filter option with the dialog's pending checked state.
 */
package app.filter;

import app.filters.FilterOption;

public final class FilterItem {
    public final FilterOption info;
    public boolean checked = false;

    public FilterItem(FilterOption filterOption) {
        this.info = filterOption;
    }
}
