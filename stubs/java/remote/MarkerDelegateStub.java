// Stand-in for Google Play services maps: the map service's end of one marker, holding its settings.
package remote;

import android.os.Binder;
import android.os.IBinder;

import markers.MarkerSettings;

public class MarkerDelegateStub extends Binder implements MarkerDelegate {
    public final MarkerSettings settings;

    public MarkerDelegateStub(MarkerSettings settings) {
        this.settings = settings;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
