// Stand-in for Google Play services maps: the binder the map service calls back when the map is ready.
// The service is in-process, so it finds this stub through queryLocalInterface and calls it directly.
package gmaps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.maps.GoogleMap;

import mapdelegate.MapDelegateProxy;

public class MapReadyCallbackStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMapReadyCallback";

    public final MapReadyCallback callback;

    public MapReadyCallbackStub(MapReadyCallback callback) {
        this.callback = callback;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Called by the map service with the map's binder. */
    public void onMapReady(IBinder map) {
        callback.onMapReady(new GoogleMap(new MapDelegateProxy(map)));
    }
}
