package mapview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import com.norvezo.map.MapFrameLayout;

import gmaps.MapHostFragment;

/**
 * The results page's map. Once its map view exists, it hands that view to the MapFrameLayout it was
 * added to, which keeps the map sized to the frame.
 */
public class ResultsMapFragment extends MapHostFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any other parent is left alone.
        ViewParent parent = view.getParent();
        if (parent instanceof MapFrameLayout) {
            ((MapFrameLayout) parent).setMapView(view);
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
