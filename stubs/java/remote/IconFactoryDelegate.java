// Stand-in for Google Play services maps: the marker-icon factory interface (IBitmapDescriptorFactoryDelegate).
package remote;

import android.os.IInterface;

/**
 * Declares none of the real factory's calls.
 */
public interface IconFactoryDelegate extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";
}
