// Stand-in for Google Play services maps: the client end of a binder interface. It writes the
// interface token, sends a call to the IBinder and reads the reply's exception header.
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the call and recycles both parcels; a failure on the far side is thrown here. */
    public void transact(int code, Parcel data) throws RemoteException {
        transactAndRead(code, data).recycle();
    }

    /** Sends the call and returns the reply, positioned after its exception header; the caller recycles it. */
    public Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            if (!remote.transact(code, data, reply, 0)) {
                throw new RemoteException("transaction " + code + " not handled by " + descriptor);
            }
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
