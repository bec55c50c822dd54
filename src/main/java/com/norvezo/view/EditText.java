package com.norvezo.view;

import a2.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import d1.StyleableAttrs;

/**
 * Sets its typeface from the first styleable attribute, which defaults to 0 when it is missing.
 */
public class EditText extends android.widget.EditText {
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        int typeInt = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                                                          StyleableAttrs.typefaceAttrs, 0, 0);
            typeInt = a.getInt(0, 0);
            a.recycle();
        }

        // Skipped in the layout editor, where the typeface is not resolved.
        if (! isInEditMode()) {
            Typeface tf = getTypeface();

            setTypeface(ViewUtils.resolveTypeface(typeInt, getContext(), tf));
        }
    }
}
