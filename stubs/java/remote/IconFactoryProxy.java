// Stand-in for Google Play services maps: the client end of the marker-icon factory.
package remote;

import android.os.IBinder;

import binder.BinderProxy;

public class IconFactoryProxy extends BinderProxy implements IconFactoryDelegate {
    public IconFactoryProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }
}
