package com.norvezo.view;

import a2.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import d1.StyleableAttrs;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int typeInt = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                                                          StyleableAttrs.typefaceAttrs, 0, 0);
            typeInt = a.getInt(0, 0);
            a.recycle();
        }

        if (! isInEditMode()) {
            Typeface tf = getTypeface();

            setTypeface(ViewUtils.resolveTypeface(typeInt, getContext(), tf));
        }
    }
}
