// Stand-in for Google Play services maps: the process-wide icon and camera-update factories
// (BitmapDescriptorFactory, CameraUpdateFactory), set when the first map is created.
package gms;

import binder.BinderProxy;
import remote.IconFactoryDelegate;
import remote.IconFactoryProxy;

public final class MapsFactories {
    public static IconFactoryDelegate bitmapDescriptorFactory;
    public static BinderProxy cameraUpdateFactory;

    private MapsFactories() {
    }

    public static synchronized void initIfNeeded() {
        if (bitmapDescriptorFactory == null) {
            bitmapDescriptorFactory = new IconFactoryProxy(new MapService.IconFactory());
        }
        if (cameraUpdateFactory == null) {
            cameraUpdateFactory = new BinderProxy(new MapService.CameraFactory(), MapService.CameraFactory.DESCRIPTOR);
        }
    }
}
