/*
 * Handles a tap on one option slot of a filter row by flipping that option's checked flag and
 * asking the adapter to redraw.
 */
package app.filter;

import android.view.View;

import com.norvezo.view.CheckBox;

public final class ChildCheckListener implements View.OnClickListener {
    public final int index;
    public final CheckBox checkBox;
    public final FilterItem[] items;
    public final FilterAdapter owner;

    public ChildCheckListener(FilterAdapter owner, FilterItem[] items, int index, CheckBox checkBox) {
        this.owner = owner;
        this.items = items;
        this.index = index;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        // The new value is the opposite of what the checkbox shows. The checkbox is not clickable
        // itself, and the redraw, not this line, updates it from the item.
        this.items[this.index].checked = !this.checkBox.isChecked();
        this.owner.notifyDataSetChanged();
    }
}
