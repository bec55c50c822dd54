// Stand-in for Google Play services maps: holds a map fragment's delegate once its map exists, and the
// map-ready callbacks asked for before that.
package gmaps;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

import binder.BinderProxy;
import gms.MapService;
import remote.ParcelHelper;

public final class MapLifecycleHelper {
    public MapFragmentDelegate delegate;
    public final List<MapReadyCallback> pendingCallbacks = new ArrayList<>();

    /** Asks the map (code 12) to call back every queued callback. */
    public void flushPendingCallbacks() {
        if (delegate == null) {
            return;
        }
        List<MapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (MapReadyCallback callback : callbacks) {
            try {
                BinderProxy remote = delegate.remote;
                Parcel data = remote.obtainData();
                ParcelHelper.writeStrongInterface(data, new MapReadyCallbackStub(callback));
                remote.transact(MapService.GET_MAP_ASYNC, data);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }
    }
}
