/*
 * Drives the home page: onCreateView() wires its buttons and touch listeners, onReady() takes the
 * filter groups and search task from the main activity, and searchLocation() starts searches. A
 * device-location search first checks both location permissions; if either is missing it requests
 * them and resumes in onRequestPermissionsResult(). An address search joins the entered fields
 * into one string. Progress and errors return through SearchCallback as dialogs built in
 * onCreateDialog(), and a finished result arrives in onResult(), which opens the results page. The
 * filter tab's highlight follows the child back stack.
 */
package app.search;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PageInit;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.filter.LoadingDialog;
import app.filters.FilterGroup;
import app.filters.GpsSearchTask;
import app.filters.ResultCallback;

import util.ViewUtils;

import com.norvezo.MainActivity;
import com.norvezo.R;

import tasks.ReadyListener;

import base.BaseActivity;
import base.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The home page: starts a location search, either from the device location or from an entered address.
 */
public class HomeFragment extends BaseFragment implements ResultCallback, ReadyListener, FragmentManager.OnBackStackChangedListener {
    /**
     * Request code that onRequestPermissionsResult() matches to pick out this fragment's location
     * request.
     */
    private static final int PERMISSION_REQUEST = 101;
    /**
     * Dialog ids passed to showDialog() and switched on in onCreateDialog(); SearchCallback shows
     * both.
     */
    static final int DIALOG_ERROR = 0;
    static final int DIALOG_LOADING = 1;

    /**
     * Both stay null until onReady() copies them from the main activity's task fragment;
     * searchLocation() and onRequestPermissionsResult() start nothing while searchRequest is null.
     */
    public FilterGroup[] filters = null;
    public GpsSearchTask searchRequest = null;
    /**
     * Indexed by the state spinner's selected position to get the state text added to an entered
     * address.
     */
    public String[] stateValues = null;
    /**
     * Blocks a second permission request while one is pending: set under the fragment's lock in
     * searchLocation(), cleared in onRequestPermissionsResult(), and carried across recreation
     * through the saved state.
     */
    public boolean requestingPermission = false;

    // manual: build the address from the entered fields; otherwise search from the device location.
    public static void searchLocation(HomeFragment fragment, boolean manual) {
        // proceed ends true only when the search may start right away. A location search clears
        // the address and the cached-location flag, so the task does not reuse an earlier
        // position.
        if (fragment.searchRequest != null) {
            boolean proceed = false;
            if (!manual) {
                fragment.searchRequest.setAddress(null);
                fragment.searchRequest.hasCachedLocation = false;
                proceed = true;
                // Coarse and fine location are both required; if either is missing, a permission
                // request is made instead of the search.
                int permCoarse = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean reqCoarse = permCoarse != PackageManager.PERMISSION_GRANTED;
                int permFine =	ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                boolean reqFine = permFine != PackageManager.PERMISSION_GRANTED;
                if (reqCoarse || reqFine) {
                    proceed = false;
                    // Checking and setting the flag under the fragment's lock means two quick taps
                    // make only one request; the second tap starts nothing.
                    synchronized (fragment) {
                        if (!fragment.requestingPermission) {
                            fragment.requestingPermission = true;
                            proceed = true;
                        }
                    }
                    if (proceed) {
                        // Only the missing permissions are requested, all under
                        // PERMISSION_REQUEST; for example, only fine missing gives a one-element
                        // array.
                        if (reqCoarse && reqFine) {
                            // Request both fine and coarse permissions.
                            fragment.requestPermissions(
                                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST);
                        }
                        else
                        if (reqFine) fragment.requestPermissions(
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST);
                        else fragment.requestPermissions(
                                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST);
                    }
                    // The search never starts here when permission was missing; onRequestPermissionsResult() starts it once
                    // the result arrives.
                    proceed = false;
                }
            }
            else {
                View view = fragment.getView();
                if (view != null) {
                    EditText address = view.findViewById(R.id.pages_home_address);
                    EditText city = view.findViewById(R.id.pages_home_city);
                    Spinner state = view.findViewById(R.id.pages_home_state);
                    EditText postalCode = view.findViewById(R.id.pages_home_zip);
                    // Example: address "12 Main St", city "Springfield", state "IL", zip "62701"
                    // give "12 Main St Springfield, IL 62701". Each part adds a space only when
                    // text already precedes it.
                    String addressText = "";
                    proceed = true;

                    if (!TextUtils.isEmpty(address.getText())) addressText = "" + address.getText();

                    // Records only whether a city was added, which decides the comma before the
                    // state; with no city the example gives "12 Main St IL 62701".
                    boolean addressDone = false;
                    if (!TextUtils.isEmpty(city.getText())) {
                        addressDone = true;
                        if (!TextUtils.isEmpty(addressText)) addressText += " ";
                        addressText += city.getText();
                    }

                    String stateText = null;
                    int stateId = state.getSelectedItemPosition();
                    // Normally filled in onCreate(); this reload covers a null array.
                    if (fragment.stateValues == null) {
                        fragment.stateValues = fragment.requireContext().getResources().getStringArray(R.array.pages_home_enterlocation_states_values);
                    }
                    // An out-of-range position, including -1 for no selection, leaves stateText
                    // null and skips the state.
                    if (stateId >= 0 && fragment.stateValues != null && stateId < fragment.stateValues.length) stateText = fragment.stateValues[stateId];
                    // The placeholder entries "STATE/PROV", "STATES" and "PROVINCES" count as no
                    // state chosen.
                    if (stateText != null && !TextUtils.isEmpty(stateText) && !TextUtils.equals(stateText, "STATE/PROV") &&
                            !TextUtils.equals(stateText, "STATES") && !TextUtils.equals(stateText, "PROVINCES")) {
                        if (addressDone) addressText += ",";
                        if (!TextUtils.isEmpty(addressText)) addressText += " ";
                        addressText += stateText;
                    }

                    if (!TextUtils.isEmpty(postalCode.getText())) {
                        if (!TextUtils.isEmpty(addressText)) addressText += " ";
                        addressText += postalCode.getText();
                    }

                    // An all-empty form still sets "" and goes on to start the search.
                    fragment.searchRequest.setAddress(addressText);
                }
                else {
                    // Without a view, the search starts with an empty address.
                    fragment.searchRequest.setAddress("");
                    proceed = true;
                }
            }

            if (proceed) {
                // Passes the card-lock choice to the task. This path uses callback kind 1 and the
                // permission path uses 0, but SearchCallback treats every kind the same way.
                fragment.searchRequest.start(fragment.cardLocked, new SearchCallback(fragment, 1), 0);
            }
        }
    }

    /**
     * Set by CardLockListener only while a search task exists, and passed to each start().
     */
    public boolean cardLocked = false;

    /**
     * A single instance is shared by every view that attachTouchListener() reaches.
     */
    public final HideKeyboardTouchListener touchListener = new HideKeyboardTouchListener(this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveState) {
        View parent = inflater.inflate(R.layout.pages_home_main, container, false);

        // Covers the whole inflated tree except text fields, so touching outside a field hides the
        // keyboard.
        attachTouchListener(parent);

        // HomeClickListener action codes: 0 locates by device, 1 searches the entered address, and
        // 2 (below) opens favorites.
        parent.findViewById(R.id.pages_home_locate).setOnClickListener(
                new HomeClickListener(this, 0));

        parent.findViewById(R.id.pages_home_showlocations).setOnClickListener(
                new HomeClickListener(this, 1));

        View filter = parent.findViewById(R.id.pages_home_filter);
        TextView filterText = parent.findViewById(R.id.pages_home_filter_text);
        ImageView filterIcon = parent.findViewById(R.id.pages_home_filter_icon);
        ImageView filterNotch = parent.findViewById(R.id.pages_home_filter_notch);
        CheckBox cardlock = parent.findViewById(R.id.filter_cardlock);

        // The checkbox's current typeface is the base passed to ViewUtils.getTypeface().
        Typeface typeface = cardlock.getTypeface();
        cardlock.setTypeface(ViewUtils.getTypeface(4, getContext(), typeface));
        cardlock.setOnCheckedChangeListener(new CardLockListener(this));

        filter.setOnClickListener(new FilterToggleListener(this, filterText, filterIcon, filterNotch));

        parent.findViewById(R.id.pages_home_favorites).setOnClickListener(
                new HomeClickListener(this, 2));

        final TextView contactUs = parent.findViewById(R.id.pages_home_contact_us);
        // Builds an HTML link whose target and label come from string resources;
        // LinkMovementMethod makes the link clickable in the TextView.
        String html = String.format(Locale.US, "<a href=\"%s\">%s</a>",
                requireContext().getResources().getString(R.string.contact_us_link),
                requireContext().getResources().getString(R.string.pages_common_contact_us));
        contactUs.setMovementMethod(LinkMovementMethod.getInstance());
        contactUs.setText(Html.fromHtml(html));

        return parent;
    }
    
    /**
     * Undoes what onActivityCreated() and onCreate() registered: the result and ready listeners and the back-stack
     * listener.
     */
    @Override
    public final void onDestroy() {
        // Listeners are removed only when the activity is still attached and is a MainActivity,
        // the same condition under which onActivityCreated() registered them.
        BaseActivity base = (BaseActivity) getActivity();
        if (base != null && base instanceof MainActivity) {
            MainActivity activity = (MainActivity) base;
            // Removes the entry while holding the activity's lock.
            synchronized (activity) {
                // Removes key 0, matching the putResultListener(0, this) in onActivityCreated().
                activity.resultListeners.remove(0);
            }
            activity.removeReadyListener(this);
        }
        super.onDestroy();
        // The back-stack listener added in onCreate() is removed after super.onDestroy().
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * Handles the result of the location permission request.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("CFN", "Got permission result");
        // Results with another code, or arriving while no request is marked pending, are ignored
        // and leave requestingPermission unchanged.
        if (requestCode == PERMISSION_REQUEST && requestingPermission) {
            boolean haveCoarse = false, haveFine = false;
            // Grants are matched to permission names by position; the bounds check covers a
            // grantResults array shorter than permissions, such as an empty one.
            for (int i = 0; i < permissions.length; ++i) {
                if (TextUtils.equals(permissions[i], Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        haveCoarse = true;
                    }
                }
                else if (TextUtils.equals(permissions[i], Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        haveFine = true;
                    }
                }
                if (haveCoarse && haveFine) break;
            }

            // A permission that was not part of this request may already be granted, so its
            // current state is read. For example, a fine-only request that succeeds finds coarse
            // granted here.
            if (!haveCoarse) {
                int permCoarse = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permCoarse == PackageManager.PERMISSION_GRANTED) haveCoarse = true;
            }
            if (!haveFine) {
                int permFine =	ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (permFine == PackageManager.PERMISSION_GRANTED) haveFine = true;
            }
            // Starts with the same fresh-location setup as searchLocation(), this time with
            // callback kind 0.
            if (haveCoarse && haveFine) {
                if (searchRequest != null) {
                    searchRequest.setAddress(null);
                    searchRequest.hasCachedLocation = false;
                    searchRequest.start(cardLocked, new SearchCallback(this, 0), 0);
                }
            }
            else {
                // If either permission is still denied, the error dialog is shown with the message
                // stored under "error_string", the key onCreateDialog() reads.
                Bundle args = new Bundle();
                args.putString("error_string", getContext().getString(R.string.search_error_location_permission));
                showDialog(DIALOG_ERROR, args);
            }
            // Cleared after every handled result, under the same lock searchLocation() uses, so a
            // later tap can request again.
            synchronized (this) {
                requestingPermission = false;
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate() restores this flag, so a permission result that arrives after recreation is
        // still accepted.
        outState.putBoolean("save_request_permission", requestingPermission);
    }

    @Override
    public final Dialog onCreateDialog(int id, Bundle args, Bundle saveState) {
        if (id == DIALOG_ERROR) {
            // Missing args, or a missing "error_string" entry, give an empty message rather than
            // null.
            String message = "";
            if (args != null) message = args.getString("error_string");
            if (message == null) message = "";
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.search_error_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
        else if (id == DIALOG_LOADING) {
            // Finds the search by the id SearchCallback stored under "loading_search_id". A host
            // that is not a MainActivity gets a dialog with no activity and no search.
            BaseActivity base = (BaseActivity) getActivity();
            LoadingDialog ld = new LoadingDialog(base);
            if (base instanceof MainActivity) {
                ld.activity = (MainActivity) base;
                if (args != null) {
                    ld.setSearch((GpsSearchTask) ld.activity.getActiveSearch(args.getInt("loading_search_id", -1)));
                }
                else {
                    ld.setSearch(null);
                }
            }
            else {
                ld.activity = null;
                ld.setSearch(null);
            }
            // Restores the loading dialog's own saved state when it is recreated.
            if (saveState != null) ld.onRestoreInstanceState(saveState);
            return ld;
        }
        return null;
    }
    
    @Override
    public final synchronized void onResume() {
        super.onResume();

        // Track the screen view
        BaseActivity base = (BaseActivity) getActivity();
        if (base != null) base.trackScreen("Home");
    }

    // Walks the view hierarchy (skipping EditTexts) to attach the keyboard-hiding touch listener.
    @SuppressLint("ClickableViewAccessibility")
    public final void attachTouchListener(View view) {
        // Text fields are skipped, so touching one never hides the keyboard. Every other view gets
        // the shared listener, and each child of a group is visited recursively.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(touchListener);
            if (view instanceof ViewGroup) {
                ViewGroup grp = (ViewGroup) view;
                int ct = grp.getChildCount();
                for (int i = 0; i < ct; ++i) {
                    View v = grp.getChildAt(i);
                    if (v != null) attachTouchListener(v);
                }
            }
        }
    }

    // Back stack changed: once it is empty again, the filter tab goes back to its normal look.
    @Override
    public final void onBackStackChanged() {
        // Only an empty child back stack resets the tab; it undoes FilterToggleListener's
        // highlight colour, icon tint and notch image.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            if (getView() != null) {
                TextView filterText = getView().findViewById(R.id.pages_home_filter_text);
                ImageView filterIcon = getView().findViewById(R.id.pages_home_filter_icon);
                ImageView filterNotch = getView().findViewById(R.id.pages_home_filter_notch);

                int color = ContextCompat.getColor(getActivity(), R.color.cfn_blue);
                filterText.setTextColor(color);
                filterIcon.setColorFilter(null);
                filterNotch.setImageResource(R.drawable.header_blue_center);
            }
        }
    }

    @Override
    public final void onReady() {
        BaseActivity base = (BaseActivity) getActivity();
        if (base instanceof MainActivity) {
            MainActivity activity = (MainActivity) base;
            // Each field becomes null when the task fragment or filter manager is absent; a host
            // that is not a MainActivity leaves both unchanged.
            filters = activity.taskFragment != null && activity.taskFragment.filterManager != null ? activity.taskFragment.filterManager.getFilters() : null;
            searchRequest = activity.taskFragment != null ? activity.taskFragment.searchTask : null;
        }
    }

    @Override
    public final void onCreate(Bundle saveState) {
        super.onCreate(saveState);

        // Listen for the back stack being empty, so we can show the filter tab back
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Restores the pending-permission flag saved in onSaveInstanceState().
        if (saveState != null) {
            requestingPermission = saveState.getBoolean("save_request_permission", false);
        }

        // Loaded here; searchLocation() reloads the array only if it is null.
        stateValues = requireContext().getResources().getStringArray(R.array.pages_home_enterlocation_states_values);
    }

    @Override
    public final synchronized void onActivityCreated(Bundle saveState) {
        super.onActivityCreated(saveState);

        BaseActivity base = (BaseActivity) getActivity();
        // Registers under result key 0 and as a ready listener; onDestroy() removes both.
        if (base != null && base instanceof MainActivity) {
            ((MainActivity) base).putResultListener(0, this);
            ((MainActivity) base).addReadyListener(this);
        }

        // After recreation, if the filter panel is still on the child back stack, the tab
        // highlight that FilterToggleListener set is applied again so the tab matches the open
        // panel.
        if (getChildFragmentManager().getBackStackEntryCount() > 0 && getView() != null) {
            TextView filterText = getView().findViewById(R.id.pages_home_filter_text);
            ImageView filterIcon = getView().findViewById(R.id.pages_home_filter_icon);
            ImageView filterNotch = getView().findViewById(R.id.pages_home_filter_notch);

            int color = ContextCompat.getColor(getActivity(), R.color.cfn_blue_highlight);
            filterText.setTextColor(color);
            filterIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cfn_blue_highlight));
            filterNotch.setImageResource(R.drawable.header_blue_notch);
        }
    }

    @Override
    public final void onResult(Object result) {
        // Sets the inherited state field under the fragment's lock, then opens the results page
        // with the result passed inside a PageInit.
        synchronized (this) {
            state = 1;
        }
        ((BaseActivity) getActivity()).showFragment(MainResultsFragment.class, true,
 new PageInit(this, result, 4), false);
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes an open filter panel first and returns true; otherwise false leaves Back to
        // the caller.
        if (getChildFragmentManager().findFragmentById(R.id.pages_home_filter_layout) != null) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

}
