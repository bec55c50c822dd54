// Stand-in for Google Play services maps: writes and reads call arguments the way the map calls carry them
// (a parcelable as a presence flag then its fields; an interface as its binder).
package remote;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeParcelable(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }

    public static <T> T readParcelable(Parcel data, Parcelable.Creator<T> creator) {
        return (data.readInt() != 0) ? creator.createFromParcel(data) : null;
    }

    public static void writeStrongInterface(Parcel data, IInterface value) {
        data.writeStrongBinder((value == null) ? null : value.asBinder());
    }
}
