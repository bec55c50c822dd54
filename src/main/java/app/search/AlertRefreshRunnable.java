/*
 * Drives the loading screen's alert state on the main thread, and the action code picks the job.
 * Action 0 clears the pending-fetch flag and redraws the alert, all under the fragment's lock. Any
 * other action is a poll that stops once a search is attached. Otherwise it reposts itself to the
 * fragment's handler until no fetch is pending and the alert is hidden or has shown for ten
 * seconds. At that point it opens the home screen if the loading fragment is still on top.
 */
package app.search;

import android.os.Handler;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import base.BaseActivity;

import app.filters.GpsSearchTask;

public final class AlertRefreshRunnable implements Runnable {

	public final LoadingFragment fragment;
	public final int action;

	public AlertRefreshRunnable(LoadingFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		switch(action) {
		case 0:
			synchronized(fragment) {
				fragment.alertPending = false;
				fragment.updateAlert(false);
			}
			break;
		default:

			GpsSearchTask search = fragment.search;
			boolean searchAttached = (search != null || fragment.searchId != -1);
			// With a search or saved search id this poll stops and does not repost.
			if(searchAttached) {
				// a search is attached, nothing to do here
				break;
			}

			boolean alertDone = false;

			synchronized(fragment) {
				// Worked case: with alertViewStarted at 5000 ms the poll finishes once
				// elapsedRealtime reaches 15000, or at once if the banner is not visible.
				if(!fragment.alertPending && (!fragment.alertVisible || SystemClock.elapsedRealtime() >= fragment.alertViewStarted + (10 * 1000))) {
					alertDone = true;
				}
			}

			if(alertDone || fragment.handler == null) {
				BaseActivity activity = (BaseActivity) fragment.getActivity();
				Fragment top = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

				boolean goBackHome = (fragment == top);
				if(goBackHome) {
					((BaseActivity) fragment.getActivity()).showFragment(HomeFragment.class, true, null, true);
					break;
				} else {
					Handler h = fragment.handler;
					if(h == null) {
						break;
					}

					h.post(this);
				}
			} else {
				fragment.handler.post(this);
			}

			break;
		}
	}

}
