// Stand-in for Google Play services maps: a marker on the map (IMarkerDelegate).
package remote;

import android.os.IInterface;

/**
 * Declares none of the real marker's calls.
 */
public interface MarkerDelegate extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";
}
