// Stand-in for Google Play services: an opaque object handed across a binder (IObjectWrapper).
package wrapper;

import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";
}
