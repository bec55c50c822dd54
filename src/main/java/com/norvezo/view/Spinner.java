/*
 * After the platform Spinner builds its adapter from XML attributes, its items are copied in order
 * into an ObjectArrayAdapter using the platform drop-down item layout. The swap is skipped when
 * there is no adapter and in the layout editor preview.
 */
package com.norvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

import m1.ObjectArrayAdapter;

public class Spinner extends android.widget.Spinner {
    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (! isInEditMode()) {
            Adapter oldAdapter = getAdapter();

            if (oldAdapter != null) {
                int    len = oldAdapter.getCount();
                // The array has exactly the old adapter's item count, so a spinner with zero
                // entries gets an empty adapter.
                Object[] strs = new Object[len];

                for (int i = 0; i < len; i++) {
                    strs[i] = oldAdapter.getItem(i);
                }

                ObjectArrayAdapter newAdapter =
                    new ObjectArrayAdapter(getContext(), strs);
                newAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                setAdapter(newAdapter);
            }
        }
    }
}
