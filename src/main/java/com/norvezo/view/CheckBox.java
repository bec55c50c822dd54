/*
 * An ImageView that keeps a checked flag and adds the platform checked state to its drawable
 * state, so a state-list drawable can show a different image when checked. Only setChecked and
 * toggle change the flag, and only an actual change refreshes the drawable state.
 */
package com.norvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckBox extends ImageView implements Checkable {
    public static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    public boolean checked = false;

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes the checked state into
        // free space in the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean c) {
        // Setting the same value again does not refresh the drawable state.
        if (checked != c) {
            checked = c;
            refreshDrawableState();
        }
    }

    @Override
    public final void toggle() {
        setChecked(! checked);
    }
}
