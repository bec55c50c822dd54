// Stand-in for Google Play services maps: the map fragment (SupportMapFragment). It starts one in-process
// map service (gms.MapService) per fragment, shows that service's plain view, and once the view exists
// hands the queued map-ready callbacks to it.
package gmaps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;

import gms.MapService;
import gms.MapsFactories;
import mapdelegate.MapDelegateProxy;

public class MapHostFragment extends Fragment {
    public final MapLifecycleHelper lifecycleHelper = new MapLifecycleHelper();
    public MapService service;

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (service == null) {
            GoogleMapOptions options = null;
            Bundle args = getArguments();
            if (args != null) {
                args.setClassLoader(GoogleMapOptions.class.getClassLoader());
                options = args.getParcelable("map_options");
            }
            service = new MapService(options);
            lifecycleHelper.delegate = new MapFragmentDelegate(new MapDelegateProxy(service));
        }
        MapsFactories.initIfNeeded();
        return service.createView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.flushPendingCallbacks();
    }
}
