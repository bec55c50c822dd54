// Stand-in for Google Play services maps: a failed map call, rethrown unchecked.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
