/*
 * Hosts the search results screen: an expandable list of stations with a map above it that shows
 * one pin per result and a camera fitted to all pins. Results arrive through onResult or are
 * restored from saved state in onCreate, then pass through showResults into the adapter. The map
 * fit then runs only once four flags (boundsPending, laidOut, map, resumed) all hold, so onResume,
 * onMapReady and showResults each retry it. Listeners are registered in onCreate, onCreateView and
 * onActivityCreated and removed in onDestroyView and onDestroy. The map is reached through binder
 * transactions on delegate proxies rather than through GoogleMap's own methods.
 */
package app.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.FavoritesStore;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvezo.MainActivity;
import com.norvezo.R;
import com.norvezo.map.MapFrameLayout;
import com.norvezo.view.AnimatedExpandableListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import base.BaseFragment;
import binder.BinderProxy;
import tasks.ReadyListener;
import app.filter.FilterFragment;
import app.filter.FilterListener;
import app.filter.LoadingDialog;
import app.filters.FilterGroup;
import app.filters.FilterManager;
import app.filters.GasStation;
import app.filters.GpsSearchTask;
import app.filters.ResultCallback;
import gmaps.MapFragmentDelegate;
import gmaps.MapHostFragment;
import gmaps.MapLifecycleHelper;
import gmaps.MapReadyCallback;
import gmaps.MapReadyCallbackStub;
import gmaps.MarkerIcon;
import gms.MapsFactories;
import app.image.ImageCache;
import mapdelegate.MapDelegateProxy;
import mapview.ResultsMapFragment;
import markers.MarkerSettings;
import remote.IconFactoryDelegate;
import remote.IconFactoryProxy;
import remote.MarkerDelegate;
import remote.ParcelHelper;
import tasks.TaskFragment;
import ui.LayoutCallbacks;
import util.ViewUtils;
import wrapper.ObjectWrapper;
import wrapper.ObjectWrapperStub;

public class MainResultsFragment extends BaseFragment implements ResultCallback, ReadyListener, FilterListener, FragmentManager.OnBackStackChangedListener, MapReadyCallback {
    /**
     * Created once in onCreate; while it stays non-null, a later onCreate neither adds a second
     * map fragment nor requests the map again.
     */
    public ResultsMapFragment mapFragment;
    /**
     * Final and built in the constructor, so the adapter and its groups outlive view recreation;
     * only its observers are tied to a view.
     */
    public final SearchResultsAdapter resultsAdapter;
    
    /**
     * Set by showResults and cleared each time onCreateView builds a new view.
     */
    public boolean needsRefresh;
    /**
     * Built on the main looper in onCreate; until then showResults posts no DeferredTask.
     */
    public Handler handler;
    public GpsSearchTask loadingSearch;
    public FilterGroup[] filters;
    public FavoritesStore favorites;
    public ImageCache imageCache;
    public GoogleMap map;
    public ListCollapseObserver collapseObserver;

    /**
     * True between onResume and onPause; one of the four conditions that fitMapToResults waits
     * for.
     */
    public boolean resumed;
    /**
     * Not assigned anywhere in this class except the constructor, yet fitMapToResults requires it,
     * because the camera update is sized from the map frame's measured width and height.
     */
    public boolean laidOut;
    /**
     * Raised when results are shown or restored and cleared only when a fit actually runs, so a
     * fit that is blocked or finds an empty list is retried later.
     */
    public boolean boundsPending;
    
    public MainResultsFragment() {
        super();
        
        // The adapter receives this fragment as its owner.
        resultsAdapter = new SearchResultsAdapter(this);
        
        needsRefresh = false;
        handler = null;
        loadingSearch = null;
        filters = null;
        favorites = null;
        imageCache = null;
        map = null;

        resumed = false;
        laidOut = false;
        boundsPending = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pages_results_main, container, false);

        AnimatedExpandableListView list = view.findViewById(R.id.pages_results_list);
        MapFrameLayout mapFrame = view.findViewById(R.id.map_fragment_container);
        // Some layouts carry the map container directly; otherwise it lives in a list header that
        // scrolls with the list, and it is registered as a floating view of the list.
        if (mapFrame == null) {
            View header = inflater.inflate(R.layout.pages_results_main_list_header, list, false);
            mapFrame = header.findViewById(R.id.map_fragment_container);
            
            list.addHeaderView(header);
            
            if (mapFrame != null) {
                list.floatingViews.add(mapFrame);
            }
        }

        // A fresh view starts with no refresh pending, even if showResults ran for an earlier
        // view.
        needsRefresh = false;
        
        // Bound to this view's list; onDestroyView unregisters it, so each recreated view gets its
        // own observer.
        collapseObserver = new ListCollapseObserver(this, list);

        resultsAdapter.registerDataSetObserver(collapseObserver);
        list.setAdapter(resultsAdapter);

        View filterLayout = view.findViewById(R.id.pages_results_filter);

        TextView heading = view.findViewById(R.id.pages_results_main_header);
        TextView filterText = view.findViewById(R.id.pages_results_filter_text);
        ImageView filterIcon = view.findViewById(R.id.pages_results_filter_icon);
        ImageView filterNotch = view.findViewById(R.id.pages_results_filter_notch);

        // The listener receives the same four header views that onBackStackChanged and
        // onActivityCreated restyle when the filter panel opens or closes.
        ResultsFilterClickListener filterClick = new ResultsFilterClickListener(this, heading, filterText, filterIcon, filterNotch);
        filterLayout.setOnClickListener(filterClick);

        View favorites = view.findViewById(R.id.pages_results_favorites);
        favorites.setOnClickListener(new MultiActionClickListener(0, this));

        ViewTreeObserver treeObserver = view.getViewTreeObserver();
        // Global layout callbacks for the whole view tree go to this fragment through
        // LayoutCallbacks.
        treeObserver.addOnGlobalLayoutListener(new LayoutCallbacks(2, this));

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so the observer of this view's list goes with it.
        resultsAdapter.unregisterDataSetObserver(collapseObserver);
    }

    @Override
    public final void onDestroy() {
        // Undoes the registrations made in onActivityCreated: result slot 1 and the ready
        // listener.
        BaseActivity context = (BaseActivity) getActivity();
        if ((context != null) && (context instanceof MainActivity)) {
            MainActivity mainContext = (MainActivity) context;
            mainContext.removeResultListener(1);
            mainContext.removeReadyListener(this);
        }
        
        super.onDestroy();
        
        FavoritesStore favorites = this.favorites;
        
        // The observer list is edited under the store's own lock so the removal cannot interleave
        // with other edits that use that lock.
        if (favorites != null) {
            synchronized (favorites) {
                if ((resultsAdapter != null) && favorites.observers.contains(resultsAdapter)) {
                    favorites.observers.remove(resultsAdapter);
                }
            }
        }
        
        ImageCache imageCache = this.imageCache;
        if (imageCache != null) {
            imageCache.removeListener(resultsAdapter);
        }
        
        // Pairs with the registration in onCreate.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle adapterState;
        // Serializes every non-null group whose toJson is non-null into one JSON array string,
        // nested in its own bundle; onCreate reads back the same two keys. Null entries are
        // dropped, not saved as placeholders.
        synchronized (resultsAdapter) {
            adapterState = new Bundle();
            JSONArray results = new JSONArray();
            for (GasStation result : resultsAdapter.groups) {
                if (result != null) {
                    JSONObject resultJson = result.toJson();
                    if (resultJson != null) {
                        results.put(resultJson);
                    }
                }
            }
            adapterState.putString("searchresultsadapter_search_results", results.toString());
        }
        outState.putBundle("mainresultsfragment_search_results", adapterState);
    }

    @Override
    public final Dialog onCreateDialog(int id, Bundle args, Bundle savedInstanceState) {
        // The error dialog is an alert; a missing or null error_string shows an empty message
        // instead of failing.
        if (id == HomeFragment.DIALOG_ERROR) {
            String message = "";
            if (args != null) {
                message = args.getString("error_string");
                if (message == null) {
                    message = "";
                }
            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.search_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            return dialog;
        } else if (id == HomeFragment.DIALOG_LOADING) {
            // The loading dialog shows the activity's active search for loading_search_id (-1 when
            // absent); with no args or a non-MainActivity host, it gets no search.
            BaseActivity context = (BaseActivity) getActivity();
            LoadingDialog dialog = new LoadingDialog(context);
            if (context instanceof MainActivity) {
                MainActivity mainContext = (MainActivity) context;
                dialog.activity = mainContext;
                if (args != null) {
                    dialog.setSearch((GpsSearchTask) mainContext.getActiveSearch(args.getInt("loading_search_id", -1)));
                } else {
                    dialog.setSearch(null);
                }
            } else {
                dialog.activity = null;
                dialog.setSearch(null);
            }
            // On recreation, the dialog restores its own saved state after its search is set.
            if (savedInstanceState != null) {
                dialog.onRestoreInstanceState(savedInstanceState);
            }
            return dialog;
        }
        
        return null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        BaseActivity context = (BaseActivity) getActivity();
        if (context != null) {
            context.trackScreen("Search Results");
        }
        // Resuming may satisfy the last condition of fitMapToResults, so a pending fit is tried
        // here.
        fitMapToResults();
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        this.map = map;
        // The map may become ready after results are in; storing it first lets the fit proceed.
        fitMapToResults();
    }

    public final void fitMapToResults() {
        // All four flags must hold: results pending a fit, view laid out, map available and
        // fragment resumed. Any caller can invoke this freely, because it does nothing until the
        // last of these becomes true.
        if (boundsPending && laidOut && (map != null) && resumed) {
            
            // With no groups, nothing is drawn and boundsPending stays true, so the fit is retried
            // once results exist.
            if (resultsAdapter.getGroupCount() > 0) {
                // Cleared before the remote calls, so a RuntimeRemoteException thrown below still
                // leaves no fit pending.
                boundsPending = false;
                
                GoogleMap map = this.map;

                // Clear the map before adding new markers
                try {
                    BinderProxy mapDelegate = (MapDelegateProxy) map.delegate;
                    mapDelegate.transact(14, mapDelegate.obtainData());
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }

                // Build the pin icon shared by all markers
                MarkerIcon iconDescriptor;
                try {
                    IconFactoryDelegate iconFactory = MapsFactories.bitmapDescriptorFactory;
                    ViewUtils.checkNotNull(iconFactory, "IBitmapDescriptorFactory is not initialized");
                    BinderProxy iconFactoryProxy = (IconFactoryProxy) iconFactory;
                    Parcel data = iconFactoryProxy.obtainData();
                    data.writeInt(R.drawable.map_pin);
                    Parcel reply = iconFactoryProxy.transactAndRead(1, data);
                    ObjectWrapper icon = ObjectWrapperStub.asInterface(reply.readStrongBinder());
                    reply.recycle();
                    iconDescriptor = new MarkerIcon(icon, 1);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }

                // Latitude uses a plain min/max starting from the infinities. Longitude starts as
                // NaN, which marks that no point has been seen yet, because its range may wrap and
                // cannot use min/max.
                double minLat = Double.POSITIVE_INFINITY;
                double maxLat = Double.NEGATIVE_INFINITY;
                double minLong = Double.NaN;
                double maxLong = Double.NaN;

                for (int i=0; i<resultsAdapter.getGroupCount(); i++) {
                    GasStation result = (GasStation) resultsAdapter.getGroup(i);
                    LatLng position = new LatLng(result.latitude, result.longitude);
                    
                    MarkerSettings marker = new MarkerSettings();
                    marker.position = new LatLng(result.latitude, result.longitude);
                    marker.title = result.name;
                    marker.icon = iconDescriptor;
                    marker.anchorU = 0.41860f;
                    marker.anchorV = 0.86046f;

                    // Add the marker to the map
                    try {
                        BinderProxy mapDelegate = (MapDelegateProxy) map.delegate;
                        Parcel data = mapDelegate.obtainData();
                        ParcelHelper.writeParcelable(data, marker);
                        Parcel reply = mapDelegate.transactAndRead(11, data);
                        IBinder binder = reply.readStrongBinder();
                        if (binder != null) {
                            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
                            if (localInterface instanceof MarkerDelegate) {
                                MarkerDelegate markerDelegate = (MarkerDelegate) localInterface;
                            }
                        }
                        reply.recycle();
                    } catch (RemoteException e) {
                        throw new RuntimeRemoteException(e);
                    }

                    // The bounds are built from the same coordinates just written into the marker.
                    double lat = position.latitude;
                    double lon = position.longitude;

                    minLat = Math.min(minLat, lat);
                    maxLat = Math.max(maxLat, lat);

                    if (Double.isNaN(minLong)) {
                        minLong = lon;
                        maxLong = lon;
                    } else {
                        // The longitude range may wrap across the dateline
                        boolean covered = (minLong <= maxLong)
                                ? ((minLong <= lon) && (lon <= maxLong))
                                : ((minLong <= lon) || (lon <= maxLong));
                        
                        if (!covered) {
                            double widthBack = (minLong - lon + 360.0) % 360.0;
                            double widthForward = (lon - maxLong + 360.0) % 360.0;
                            
                            // On a tie, the range grows eastward through maxLong.
                            if (widthBack < widthForward) {
                                minLong = lon;
                            } else {
                                maxLong = lon;
                            }
                        }
                    }
                }
                
                View mapFrame = getView().findViewById(R.id.map_fragment_container);
                
                // Padding of 40 on three sides and 80 at the top applies only while the camera
                // update is built and applied; it is reset to zero afterwards, so later map use
                // sees no padding.
                int mapPadding = 40;
                map.setPadding(mapPadding, mapPadding*2, mapPadding, mapPadding);

                // Always passes here, because getGroupCount() > 0 means the loop set minLong at
                // least once.
                ViewUtils.checkState(!Double.isNaN(minLong), "no included points");
                // With a wrapped range, the southwest longitude is greater than the northeast one,
                // which is how LatLngBounds expresses a span across the dateline.
                LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLong), new LatLng(maxLat, maxLong));
                // Zero before layout, which is why the fit waits for laidOut.
                int width = mapFrame.getWidth();
                int height = mapFrame.getHeight();

                // Build a camera update that fits the bounds
                ObjectWrapper cameraUpdate;
                try {
                    BinderProxy cameraFactory = MapsFactories.cameraUpdateFactory;
                    ViewUtils.checkNotNull(cameraFactory, "CameraUpdateFactory is not initialized");
                    Parcel data = cameraFactory.obtainData();
                    ParcelHelper.writeParcelable(data, bounds);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(0);
                    Parcel reply = cameraFactory.transactAndRead(11, data);
                    cameraUpdate = ObjectWrapperStub.asInterface(reply.readStrongBinder());
                    reply.recycle();
                    Objects.requireNonNull(cameraUpdate);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }

                // Move the camera
                try {
                    BinderProxy mapDelegate = (MapDelegateProxy) map.delegate;
                    Parcel data = mapDelegate.obtainData();
                    ParcelHelper.writeStrongInterface(data, cameraUpdate);
                    mapDelegate.transact(4, data);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }

                map.setPadding(0, 0, 0, 0);
            }
        }
    }

    public final void showResults(List<GasStation> results) {
        // Both flags are raised before the adapter changes, so a fit triggered by any later caller
        // sees the new results as pending.
        needsRefresh = true;

        boundsPending = true;
        
        SearchResultsAdapter adapter = resultsAdapter;
        // The adapter is moved into its updating state only if it is not already there; dirty is
        // reset only on that transition.
        synchronized (adapter.lock) {
            if (!adapter.updating) {
                adapter.updating = true;
                adapter.dirty = false;
            }
        }
        
        // The pending list is cleared, refilled and then applied, so the new results replace the
        // old ones. A null list leaves the adapter empty.
        resultsAdapter.clearPending();
        if (results != null) {
            for (GasStation resultItem : results) {
                resultsAdapter.addPending(resultItem);
            }
        }
        resultsAdapter.applyPending();

        if (handler != null) {
            int resultCount = resultsAdapter.getGroupCount();

            // The group count after the update is handed to a DeferredTask run on the main
            // handler. Before onCreate there is no handler and the step is skipped.
            Runnable task = new DeferredTask(resultCount, 0, this);
            handler.post(task);
        }
        
        // Runs immediately in case map, layout and resume are already in place; otherwise a later
        // onResume or onMapReady does it.
        fitMapToResults();
    }

    @Override
    public final void onReady() {
        // Takes the current filter groups and search task from the activity's task fragment, with
        // null for any missing link. A non-MainActivity host leaves both fields unchanged.
        BaseActivity context = (BaseActivity) getActivity();
        if ((context != null) && (context instanceof MainActivity)) {
            MainActivity mainContext = (MainActivity) context;
            TaskFragment taskFragment = mainContext.taskFragment;
            FilterManager filterManager = (taskFragment != null) ? taskFragment.filterManager : null;
            filters = (filterManager != null) ? (filterManager.getFilters()) : null;
            loadingSearch = (taskFragment != null) ? taskFragment.searchTask : null;
        }
    }

    @Override
    public final void onBackStackChanged() {
        // An empty child back stack means the filter panel has closed, so the header gets back the
        // look that onActivityCreated changes while the panel is open: heading shown, text in
        // cfn_blue, icon untinted, header_white_center image.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            View view = getView();
            if (view != null) {
                TextView heading = view.findViewById(R.id.pages_results_main_header);
                TextView filterText = view.findViewById(R.id.pages_results_filter_text);
                ImageView filterIcon = view.findViewById(R.id.pages_results_filter_icon);
                ImageView filterNotch = view.findViewById(R.id.pages_results_filter_notch);

                heading.setVisibility(View.VISIBLE);
                int cfnBlue = ContextCompat.getColor(getActivity(), R.color.cfn_blue);
                filterText.setTextColor(cfnBlue);
                filterIcon.setColorFilter(null);
                filterNotch.setImageResource(R.drawable.header_white_center);
            }
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes the filter panel by popping the child back stack and reports the press as
        // handled; with no panel, it returns false so the caller handles Back.
        Fragment filter = getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout);
        if (filter != null) {
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onResult(Object result) {
        // state is set under the fragment's own lock, matching the synchronized onActivityCreated method.
        synchronized (this) {
            state = 1;
        }
        
        List<GasStation> resultValue = null;
        try {
            // The result is treated as a list of stations; whatever it holds is passed on to
            // showResults, where null clears the list.
            resultValue = (List<GasStation>) result;
        } catch (Exception e) {
        }

        showResults(resultValue);
    }

    @Override
    public final synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        BaseActivity context = (BaseActivity) getActivity();
        // Registers for result slot 1 and ready events, both undone in onDestroy. It also
        // subscribes the adapter to the task fragment's favorites and image cache, keeping
        // references so onDestroy can unsubscribe it from the same instances.
        if ((context instanceof MainActivity)) {
            MainActivity mainContext = (MainActivity) context;
            mainContext.putResultListener(1, this);
            mainContext.addReadyListener(this);
            
            TaskFragment taskFragment = mainContext.taskFragment;
            
            FavoritesStore favorites = (taskFragment != null) ? taskFragment.favorites : null;
            this.favorites = favorites;
            
            ImageCache imageCache = (taskFragment != null) ? taskFragment.imageCache : null;
            this.imageCache = imageCache;

            if (favorites != null) {
                favorites.addObserver(resultsAdapter);
            }
            if (imageCache != null) {
                imageCache.addListener(resultsAdapter);
            }
        }
        
        View view = getView();

        if (view != null) {
            TextView heading = view.findViewById(R.id.pages_results_main_header);
            // The title shows the current group count, which may already be filled from saved
            // state restored in onCreate.
            heading.setText(context.getString(R.string.pages_results_main_title,
                                                 resultsAdapter.getGroupCount()));

            View header = view.findViewById(R.id.pages_results_main_list_header_map);
            if (header != null) {
                // INVISIBLE rather than GONE, so the map header and divider keep their space while
                // there are no results.
                header.setVisibility((resultsAdapter.getGroupCount() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
            
            View divider = view.findViewById(R.id.pages_results_main_map_divider);
            if (divider != null) {
                divider.setVisibility((resultsAdapter.getGroupCount() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
            
            // A non-empty child back stack means the filter panel survived recreation, so the
            // header is put back into its highlighted state and the heading is hidden.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                TextView filterText = view.findViewById(R.id.pages_results_filter_text);
                ImageView filterIcon = view.findViewById(R.id.pages_results_filter_icon);
                ImageView filterNotch = view.findViewById(R.id.pages_results_filter_notch);
                filterText.setTextColor(ContextCompat.getColor(getActivity(), R.color.cfn_blue_highlight));
                filterIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cfn_blue_highlight));
                filterNotch.setImageResource(R.drawable.header_white_notch);

                heading.setVisibility(View.INVISIBLE);
            }
        }
        
        // A FilterFragment restored by the child fragment manager gets this fragment as its
        // listener again, because that link is a field set here rather than saved.
        Fragment filter = getChildFragmentManager().findFragmentById(R.id.pages_results_filter_layout);
        if ((filter != null) && (filter instanceof FilterFragment)) {
            FilterFragment frag = (FilterFragment) filter;
            frag.listener = this;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The handler posts to the activity's main looper; showResults uses it for DeferredTask.
        handler = new Handler(getActivity().getMainLooper());

        // Restoration reads the keys written by onSaveInstanceState under the adapter lock;
        // notifyDataSetChanged runs after the lock is released.
        if (savedInstanceState != null) {
            boolean restored;
            synchronized (resultsAdapter) {
                Bundle adapterState = savedInstanceState.getBundle("mainresultsfragment_search_results");
                if (adapterState != null) {
                    String resultsValue = adapterState.getString("searchresultsadapter_search_results");

                    List<GasStation> results = null;
                    try {
                        results = GasStation.fromJsonArray(new JSONArray(resultsValue));
                    } catch (Exception e) {
                    }

                    resultsAdapter.groups.clear();

                    for (GasStation result : results) {
                        resultsAdapter.groups.add(result);
                    }

                    restored = true;
                } else {
                    restored = false;
                }
            }

            if (restored) {
                resultsAdapter.notifyDataSetChanged();
            }

            // Set whenever there was saved state, even with no result bundle, so the map fits
            // again once the other conditions hold.
            boundsPending = true;
        }

        // This registration is undone in onDestroy, which removes this fragment from the same list.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // The map fragment is added into map_fragment_container, the same id onCreateView looks up
        // in the main layout or in the list header.
        if (mapFragment == null) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.mapType = 1;
            mapOptions.f = Boolean.FALSE;
            ResultsMapFragment mapFragment = new ResultsMapFragment();
            Bundle mapArgs = new Bundle();
            mapArgs.putParcelable("map_options", mapOptions);
            mapFragment.setArguments(mapArgs);
            this.mapFragment = mapFragment;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.map_fragment_container, mapFragment, "map_fragment");
            transaction.commit();

            // Request the map, or queue the callback until the map is created
            MapHostFragment mapHost = this.mapFragment;
            // Checked before any request is sent, so a call from another thread throws and neither
            // sends nor queues a callback.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("getMapAsync must be called on the main thread.");
            }
            MapLifecycleHelper lifecycleHelper = mapHost.lifecycleHelper;
            MapFragmentDelegate delegate = lifecycleHelper.delegate;
            // With a live delegate, the request goes out through the remote with a
            // MapReadyCallbackStub wrapping this fragment. Otherwise the fragment itself is added
            // to the helper's pendingCallbacks.
            if (delegate != null) {
                try {
                    BinderProxy remote = delegate.remote;
                    MapReadyCallbackStub callback = new MapReadyCallbackStub(this);
                    Parcel data = remote.obtainData();
                    ParcelHelper.writeStrongInterface(data, callback);
                    remote.transact(12, data);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            } else {
                lifecycleHelper.pendingCallbacks.add(this);
            }
        }
    }
}
