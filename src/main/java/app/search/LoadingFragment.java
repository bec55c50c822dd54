/*
 * Runs the loading screen shown while a search starts, with an alert banner above a spinner. It
 * registers with the main activity for ready and stop events. When it is the top fragment it asks
 * the activity for an alert fetch, and it shows the last alert's welcome message through
 * updateAlert. alertPending marks an outstanding fetch so only one is requested at a time. onReady
 * posts the shared refresh poll, which ends on the home screen once nothing keeps the screen up.
 * The search id, the alert's visibility and the alert's start time are carried across recreation
 * in the saved state.
 */
package app.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.Alert;

import base.BaseActivity;
import base.BaseFragment;

import com.norvezo.MainActivity;
import com.norvezo.R;

import app.filters.GpsSearchTask;
import app.filters.SearchTask;

import tasks.ReadyListener;
import tasks.StopListener;

import java.util.Locale;

public class LoadingFragment extends BaseFragment implements ReadyListener, StopListener {

	/**
	 * Created in onCreate on the main looper; the refresh poll and the reset runnables are posted
	 * to it.
	 */
	public Handler handler = null;
	/**
	 * Resolved in onActivityCreated from the activity by searchId; -1 means no saved search.
	 */
	public GpsSearchTask search = null;
	public int searchId = -1;
	/**
	 * Set when a fetch is requested and cleared by resetPendingAlert or onDestroy; it is guarded
	 * by this fragment's lock.
	 */
	public boolean alertPending = false;
	public boolean alertVisible = false;
	/**
	 * The elapsedRealtime in milliseconds when the banner last became visible; the refresh poll
	 * waits ten seconds from it.
	 */
	public long alertViewStarted = 0;
	/**
	 * True between a successful registration with a MainActivity and onDestroy; onResume requests
	 * a fetch only while it is true.
	 */
	public boolean attached = false;
	/**
	 * Set in onCreate when saved state exists and cleared by the next onResume.
	 */
	public boolean restored = false;

	/**
	 * One shared instance, so removeCallbacks in onDestroy can cancel every queued post of it.
	 */
	public final AlertRefreshRunnable refreshTask = new AlertRefreshRunnable(this, 1);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pages_loading, container, false);

		ImageView img = v.findViewById(R.id.pages_loading_spinner);
		Animation spin = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
		img.startAnimation(spin);

		View alertHeader = v.findViewById(R.id.pages_loading_alert_header);
		View alertBody = v.findViewById(R.id.pages_loading_alert_body);
		View alertMessage = v.findViewById(R.id.pages_loading_alert_title);
		View alertOpen = v.findViewById(R.id.pages_loading_alert_open);
		View alertClose = v.findViewById(R.id.pages_loading_alert_close);

		// The banner stays hidden until updateAlert finds a message to show.
		alertHeader.setVisibility(View.INVISIBLE);
		alertBody.setVisibility(View.INVISIBLE);

		// The message, the open button and the body open the alert link; the close button records
		// a dismissal.
		alertMessage.setOnClickListener(new LoadingClickListener(this, 0));
		alertOpen.setOnClickListener(new LoadingClickListener(this, 0));
		alertBody.setOnClickListener(new LoadingClickListener(this, 0));
		alertClose.setOnClickListener(new LoadingClickListener(this, 1));

		// set up the contact us texts hyperlink
		TextView contactUs = v.findViewById(R.id.pages_loading_contact_us);
		// Builds an anchor tag from the link and label strings; Locale.US keeps the formatting
		// independent of the device locale.
		String contactUsFormattedString = String.format(Locale.US, "<a href=\"%s\">%s</a>",
				requireContext().getResources().getString(R.string.contact_us_link),requireContext().getResources().getString(R.string.pages_common_contact_us));
		contactUs.setMovementMethod(LinkMovementMethod.getInstance());
		contactUs.setText(Html.fromHtml(contactUsFormattedString));

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(handler != null) {
			// Cancels any queued poll so it does not run after the fragment is gone.
			handler.removeCallbacks(refreshTask);
		}

		BaseActivity activity = (BaseActivity) getActivity();
		synchronized(this) {
			alertPending = false;
		}

		if(activity != null && activity instanceof MainActivity) {
			((MainActivity)activity).removeReadyListener(this);
			((MainActivity)activity).removeStopListener(this);
			attached = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		String pageTitle = "";

		// Title comes from the view when present, else from the search; an empty title is not
		// saved.
		View view = getView();
		if(view != null) {
			pageTitle = ((TextView)view.findViewById(R.id.pages_loading_title)).getText().toString();
		} else {
			GpsSearchTask search = this.search;
			if(search != null) {
				pageTitle = search.context.getString(R.string.search_main_title);
			}
		}
		if(!TextUtils.isEmpty(pageTitle)) {
			state.putString("save_page_title", pageTitle);
		}

		SearchTask task = this.search;
		if(task != null) {
			// A live search's type is saved in preference to the stored search id.
			state.putInt("save_search_id", task.type);
		} else {
			state.putInt("save_search_id", searchId);
		}

		synchronized(this) {
			state.putBoolean("save_alert_visible", alertVisible);
			state.putLong("save_alert_view_started", alertViewStarted);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized(this) {
			// A fresh start clears the visible flag, so updateAlert restarts the ten-second clock
			// when it shows the banner. A restored fragment keeps its saved start time and the
			// countdown continues.
			if(!restored) {
				alertVisible = false;
			}

			updateAlert(false);
		}

		restored = false;
		if(attached) {
			BaseActivity activity = (BaseActivity) getActivity();
			if(activity != null && activity instanceof MainActivity) {
				boolean startWork = false;
				synchronized(this) {
					// While a fetch is pending, another resume requests nothing more.
					if(!alertPending) {
						alertPending = true;
						startWork = true;
					}
				}
				if(startWork) {
					((MainActivity) activity).requestAlertFetch();
				}
			}
		}

		BaseActivity activity = (BaseActivity) getActivity();
		if(activity != null) {
			activity.trackScreen("Splash");
		}
	}

	public void resetPendingAlert() {
		// reset the alert if we are waiting on the alert server to return something
		if(handler != null) {
			// Posting runs the clear and the redraw on the main thread; without a handler only the
			// flag is cleared.
			handler.post(new AlertRefreshRunnable(this, 0));
		} else {
			synchronized(this) {
				alertPending = false;
			}
		}
	}

	/**
	 * Shows the banner only when an alert with a non-empty welcome message exists and suppress is
	 * false, and hides it otherwise. alertViewStarted is reset only on the change from hidden to
	 * visible, so redrawing a shown banner keeps its ten-second clock.
	 */
	public synchronized void updateAlert(boolean suppress) {
		View view = getView();
		BaseActivity activity = (BaseActivity) getActivity();

		if(view == null) {
			return;
		}

		Alert alert = null;
		if(activity != null && activity instanceof MainActivity) {
			alert = ((MainActivity) activity).getLastAlert();
		}

		View alertHeader = view.findViewById(R.id.pages_loading_alert_header);
		View alertBody = view.findViewById(R.id.pages_loading_alert_body);
		if(alert != null && !TextUtils.isEmpty(alert.welcomeMessage) && !suppress) {
			if(!alertVisible) {
				alertViewStarted = SystemClock.elapsedRealtime();
			}

			alertHeader.setVisibility(View.VISIBLE);
			alertBody.setVisibility(View.VISIBLE);

			TextView alertMessageTextView = view.findViewById(R.id.pages_loading_alert_message);
			alertMessageTextView.setText(alert.welcomeMessage);

			alertVisible = true;
		} else {
			alertHeader.setVisibility(View.INVISIBLE);
			alertBody.setVisibility(View.INVISIBLE);

			alertVisible = false;
		}
	}

	@Override
	public void onReady() {
		if(handler != null) {
			// Without a handler the poll runs inline, and its own null-handler check then stops it
			// from reposting.
			handler.post(refreshTask);
		} else {
			refreshTask.run();
		}
	}

	@Override
	public boolean onBackPressed() {
		SearchTask task = search;
		// Back submits the live search, if there is one.
		if(task != null) {
			task.submit();
		}

		return false;
	}

	@Override
	public synchronized void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		final BaseActivity activity = (BaseActivity) getActivity();
		if(activity != null && activity instanceof MainActivity) {
			((MainActivity)activity).addReadyListener(this);
			((MainActivity)activity).addStopListener(this);

			attached = true;

			updateAlert(false);

			androidx.fragment.app.Fragment top = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
			// Only the top fragment starts a fetch, and the pending check below stops a second
			// request while one is outstanding.
			boolean beginAlert = (this == top);
			if(beginAlert) {
				synchronized(this) {
					if(!alertPending) {
						alertPending = true;
					} else {
						beginAlert = false;
					}
				}
			}
			if(beginAlert) {
				((MainActivity) activity).requestAlertFetch();
			}
		}

		View view = getView();
		if(view != null) {
			TextView titleText = view.findViewById(R.id.pages_loading_title);

			if(activity instanceof MainActivity) {
				// Looked up by the id restored in onCreate, which is -1 for a fresh fragment.
				search = (GpsSearchTask) ((MainActivity) activity).getActiveSearch(searchId);
			}
			// Title priority: the live search's title, then the default when there is no saved
			// state, then the saved title.
			if(search != null) {
				String message = search.context.getString(R.string.search_main_title);
				titleText.setText(message);
			} else if(state == null) {
				// no search attached and nothing saved, show the default title
				titleText.setText(R.string.pages_loading_search_default);
			} else {
				String message = state.getString("save_page_title");
				titleText.setText(message);
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Tied to the activity's main looper, so posted alert work runs on the UI thread.
		handler = new Handler(getActivity().getMainLooper());

		synchronized(this) {
			// Restored state marks the fragment so onResume() keeps the saved alert visibility.
			if(state != null) {
				restored = true;
				searchId = state.getInt("save_search_id", -1);
				alertVisible = state.getBoolean("save_alert_visible", false);
				alertViewStarted = state.getLong("save_alert_view_started", 0);
			}
		}
	}

}
