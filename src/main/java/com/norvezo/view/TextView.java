/*
 * A platform TextView that reads an integer typeface attribute from the Typeface styleable,
 * defaulting to 0 when absent or when there are no attributes. Outside the layout editor it
 * replaces its typeface with ViewUtils.getTypeface of that value, the context and the current
 * typeface.
 */
package com.norvezo.view;

import util.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.norvezo.R;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int typeInt = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                                                          R.styleable.Typeface, 0, 0);
            typeInt = a.getInt(R.styleable.Typeface_typeface, 0);
            // The TypedArray is recycled once the one value is read, since obtained arrays must be
            // returned.
            a.recycle();
        }

        if (! isInEditMode()) {
            Typeface tf = getTypeface();

            setTypeface(ViewUtils.getTypeface(typeInt, getContext(), tf));
        }
    }
}
