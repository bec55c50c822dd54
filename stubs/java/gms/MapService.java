// Stand-in for Google Play services maps: the map service, in-process. One instance per map; it answers
// the map calls (14 clear markers, 11 add marker, 4 move camera, 12 map-ready callback, 39 padding) and
// keeps what it was given so a run can read it: markers, camera bounds and size, padding.
// Its nested factories answer the icon call (1: from resource) and the camera call (11: bounds).
// The map on screen is a plain coloured view.
package gms;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import gmaps.MapReadyCallbackStub;
import mapdelegate.MapDelegateProxy;
import markers.MarkerSettings;
import remote.IconFactoryDelegate;
import remote.MarkerDelegateStub;
import remote.ParcelHelper;
import wrapper.ObjectWrapperStub;

public class MapService extends Binder {
    public static final int MOVE_CAMERA = 4;
    public static final int ADD_MARKER = 11;
    public static final int GET_MAP_ASYNC = 12;
    public static final int CLEAR = 14;
    public static final int SET_PADDING = 39;
    private static final String TAG = "MapService";

    /** The map created last in this process. */
    public static volatile MapService last;

    public final GoogleMapOptions options;
    public final List<MarkerSettings> markers = new ArrayList<>();
    public final int[] padding = new int[4];
    public LatLngBounds cameraBounds;
    public int cameraWidth;
    public int cameraHeight;
    public int cameraPadding;
    /** The map padding (left, top, right, bottom) when the camera was last moved. */
    public int[] cameraMapPadding;
    public int cameraMoves;
    public View view;

    public MapService(GoogleMapOptions options) {
        this.options = options;
        last = this;
    }

    public View createView(Context context) {
        FrameLayout map = new FrameLayout(context);
        map.setBackgroundColor(0xFFE5E3DF);
        view = map;
        return map;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != CLEAR && code != ADD_MARKER && code != MOVE_CAMERA && code != GET_MAP_ASYNC && code != SET_PADDING) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(MapDelegateProxy.DESCRIPTOR);
        IBinder result = null;
        if (code == CLEAR) {
            markers.clear();
        } else if (code == ADD_MARKER) {
            MarkerSettings marker = ParcelHelper.readParcelable(data, MarkerSettings.CREATOR);
            markers.add(marker);
            Log.i(TAG, "add " + marker);
            result = new MarkerDelegateStub(marker);
        } else if (code == MOVE_CAMERA) {
            Object update = ObjectWrapperStub.unwrap(ObjectWrapperStub.asInterface(data.readStrongBinder()));
            if (update instanceof CameraUpdate) {
                CameraUpdate camera = (CameraUpdate) update;
                cameraBounds = camera.bounds;
                cameraWidth = camera.width;
                cameraHeight = camera.height;
                cameraPadding = camera.padding;
                cameraMapPadding = padding.clone();
                cameraMoves++;
                Log.i(TAG, "camera " + cameraBounds + " in " + cameraWidth + "x" + cameraHeight);
            }
        } else if (code == SET_PADDING) {
            for (int i = 0; i < 4; i++) {
                padding[i] = data.readInt();
            }
        } else {
            IInterface callback = data.readStrongBinder().queryLocalInterface(MapReadyCallbackStub.DESCRIPTOR);
            if (!(callback instanceof MapReadyCallbackStub)) {
                throw new IllegalArgumentException("map-ready callback is not in this process");
            }
            new Handler(Looper.getMainLooper()).post(() -> ((MapReadyCallbackStub) callback).onMapReady(this));
        }
        reply.writeNoException();
        if (code == ADD_MARKER) {
            reply.writeStrongBinder(result);
        }
        return true;
    }

    /** What a bounds camera update carries. */
    public static final class CameraUpdate {
        public final LatLngBounds bounds;
        public final int width;
        public final int height;
        public final int padding;

        CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
            this.bounds = bounds;
            this.width = width;
            this.height = height;
            this.padding = padding;
        }
    }

    /** Marker icons: code 1 answers a wrapper holding the drawable resource id (an Integer). */
    public static final class IconFactory extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(IconFactoryDelegate.DESCRIPTOR);
            int resId = data.readInt();
            reply.writeNoException();
            reply.writeStrongBinder(new ObjectWrapperStub(resId));
            return true;
        }
    }

    /** Camera updates: code 11 answers a wrapper holding a CameraUpdate (bounds, width, height, padding). */
    public static final class CameraFactory extends Binder {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate";

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 11) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            LatLngBounds bounds = ParcelHelper.readParcelable(data, LatLngBounds.CREATOR);
            int width = data.readInt();
            int height = data.readInt();
            int padding = data.readInt();
            reply.writeNoException();
            reply.writeStrongBinder(new ObjectWrapperStub(new CameraUpdate(bounds, width, height, padding)));
            return true;
        }
    }
}
