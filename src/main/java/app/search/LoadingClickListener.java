/*
 * Handles taps on the loading screen's alert. Action 0 opens the last alert's footer text as a URI
 * in a viewing activity. Any other action records a dismissal: under the alert manager's lock it
 * sets lastDismissed to now and writes that time and the current welcome message to the AppPrefs
 * preferences. It then commits and hides the alert.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.alerts.Alert;
import app.alerts.AlertManager;

import base.BaseActivity;

import com.norvezo.MainActivity;

import tasks.TaskFragment;

import java.util.Date;

public final class LoadingClickListener implements View.OnClickListener {

	public final LoadingFragment fragment;
	public final int action;

	public LoadingClickListener(LoadingFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch(action) {
		case 0:
			BaseActivity activity = (BaseActivity) fragment.getActivity();
			if(activity != null && activity instanceof MainActivity) {
				Alert alert = ((MainActivity)activity).getLastAlert();
				// With no alert or an empty footer text, the tap does nothing.
				if(alert != null && !TextUtils.isEmpty(alert.footerText)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(alert.footerText));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					fragment.startActivity(intent);
				}
			}
			break;
		default:
			activity = (BaseActivity) this.fragment.getActivity();
			if(activity != null && activity instanceof MainActivity) {
				TaskFragment taskFragment = ((MainActivity)activity).taskFragment;
				if(taskFragment != null) {
					AlertManager alertManager = taskFragment.alertManager;
					if(alertManager != null) {
						synchronized(alertManager) {
							Date date = alertManager.lastDismissed;
							// An existing Date is updated in place; a new one is created only the
							// first time.
							if(date == null) {
								alertManager.lastDismissed = new Date(System.currentTimeMillis());
							} else {
								date.setTime(System.currentTimeMillis());
							}

							SharedPreferences prefs = alertManager.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("pref_last_alert_dismissed", AlertManager.DATE_FORMAT.format(alertManager.lastDismissed));

							Alert alert2 = alertManager.welcomeData;
							if(alert2 != null) {
								editor.putString("pref_last_alert_dismissed_message", alert2.welcomeMessage);
							} else {
								// With no welcome data any stored message is removed, so the saved
								// message never belongs to an earlier dismissal.
								editor.remove("pref_last_alert_dismissed_message");
							}

							// commit writes synchronously while the lock is held, so the
							// preferences hold the new values before updateAlert runs.
							editor.commit();
						}
					}
				}
			}
			// This runs even without a MainActivity or alert manager; passing true forces the
			// hidden branch of updateAlert.
			this.fragment.updateAlert(true);
			break;
		}
	}

}
