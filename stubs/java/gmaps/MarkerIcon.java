// Stand-in for Google Play services maps: a marker icon (BitmapDescriptor), the factory's wrapper plus a kind.
package gmaps;

import wrapper.ObjectWrapper;

public final class MarkerIcon {
    public final ObjectWrapper wrapper;
    public final int kind;

    public MarkerIcon(ObjectWrapper wrapper, int kind) {
        this.wrapper = wrapper;
        this.kind = kind;
    }
}
