package com.norvezo.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Keeps the child map view sized exactly to this layout.
 */
public class MapFrameLayout extends FrameLayout {
    public View mapView = null;

    public MapFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        View view = mapView;

        if (view != null) {
            // Resizes the map view once this layout pass is over (a size set during the pass would
            // not be laid out), so it always matches the new width and height.
            post(() -> view.setLayoutParams(new FrameLayout.LayoutParams(w, h)));
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setMapView(View view) {
        mapView = view;
        // Before the first layout both sizes are 0, and onSizeChanged corrects them once the
        // layout is measured.
        int     w             = getWidth();
        int     h             = getHeight();


        if (mapView != null) {
            mapView.setLayoutParams(new LayoutParams(w, h));
        }
    }
}
