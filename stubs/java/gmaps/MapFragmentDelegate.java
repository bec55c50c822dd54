// Stand-in for Google Play services maps: the map fragment's delegate; remote takes getMapAsync (code 12).
package gmaps;

import binder.BinderProxy;

public final class MapFragmentDelegate {
    public final BinderProxy remote;

    public MapFragmentDelegate(BinderProxy remote) {
        this.remote = remote;
    }
}
