// Stand-in for Google Play services maps: the settings of a new marker (MarkerOptions), sent to the map.
package markers;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import gmaps.MarkerIcon;
import remote.ParcelHelper;
import wrapper.ObjectWrapperStub;

public class MarkerSettings implements Parcelable {
    public LatLng position;
    public String title;
    public MarkerIcon icon;
    public float anchorU = 0.5f;
    public float anchorV = 1.0f;

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelHelper.writeParcelable(out, position);
        out.writeString(title);
        out.writeStrongBinder((icon == null || icon.wrapper == null) ? null : icon.wrapper.asBinder());
        out.writeInt((icon == null) ? 0 : icon.kind);
        out.writeFloat(anchorU);
        out.writeFloat(anchorV);
    }

    public static final Creator<MarkerSettings> CREATOR = new Creator<MarkerSettings>() {
        @Override
        public MarkerSettings createFromParcel(Parcel in) {
            MarkerSettings settings = new MarkerSettings();
            settings.position = ParcelHelper.readParcelable(in, LatLng.CREATOR);
            settings.title = in.readString();
            IBinder iconBinder = in.readStrongBinder();
            int kind = in.readInt();
            settings.icon = (iconBinder == null) ? null : new MarkerIcon(ObjectWrapperStub.asInterface(iconBinder), kind);
            settings.anchorU = in.readFloat();
            settings.anchorV = in.readFloat();
            return settings;
        }

        @Override
        public MarkerSettings[] newArray(int size) {
            return new MarkerSettings[size];
        }
    };
}
