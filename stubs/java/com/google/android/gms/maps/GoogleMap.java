// Stand-in for Google Play services maps: the app's handle on one map. delegate is the map's binder proxy
// (a mapdelegate.MapDelegateProxy).
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import gms.MapService;
import mapdelegate.MapDelegateProxy;

public final class GoogleMap {
    public final Object delegate;

    public GoogleMap(MapDelegateProxy delegate) {
        this.delegate = delegate;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        try {
            MapDelegateProxy delegate = (MapDelegateProxy) this.delegate;
            Parcel data = delegate.obtainData();
            data.writeInt(left);
            data.writeInt(top);
            data.writeInt(right);
            data.writeInt(bottom);
            delegate.transact(MapService.SET_PADDING, data);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
