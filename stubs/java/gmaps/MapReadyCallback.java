// Stand-in for Google Play services maps: told when a requested map is ready (OnMapReadyCallback).
package gmaps;

import com.google.android.gms.maps.GoogleMap;

public interface MapReadyCallback {
    void onMapReady(GoogleMap map);
}
