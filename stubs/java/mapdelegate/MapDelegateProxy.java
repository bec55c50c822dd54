// Stand-in for Google Play services maps: the client end of the map (IGoogleMapDelegate).
package mapdelegate;

import android.os.IBinder;

import binder.BinderProxy;

public class MapDelegateProxy extends BinderProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IGoogleMapDelegate";

    public MapDelegateProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }
}
