// Stand-in for Google Play services: a binder that carries one object in-process (icons, camera updates).
package wrapper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class ObjectWrapperStub extends Binder implements ObjectWrapper {
    public final Object value;

    public ObjectWrapperStub(Object value) {
        this.value = value;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public static ObjectWrapper asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ObjectWrapper) {
            return (ObjectWrapper) local;
        }
        return () -> binder;
    }

    /** The wrapped object, or null when the wrapper is not an in-process one. */
    public static Object unwrap(ObjectWrapper wrapper) {
        IBinder binder = (wrapper == null) ? null : wrapper.asBinder();
        return (binder instanceof ObjectWrapperStub) ? ((ObjectWrapperStub) binder).value : null;
    }
}
