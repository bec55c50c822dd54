/*
 * Shows a spinning loading dialog tied to a search task. It keeps the task's type as an id so the
 * task can be looked up again through MainActivity after the dialog is recreated. Cancelling goes
 * through CancelListener, which submits the current task before any caller listener runs.
 */
package app.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norvezo.MainActivity;
import com.norvezo.R;

import app.filters.GpsSearchTask;
import app.filters.SearchTask;

import base.BaseActivity;

public final class LoadingDialog extends AlertDialog {
    public MainActivity activity = null;
    /**
     * Kept alongside search so a restored dialog can find its task; -1 means none.
     */
    public int searchId = -1;
    public SearchTask search = null;

    public LoadingDialog(BaseActivity baseActivity) {
        super(baseActivity, R.style.CFNLoadingDialog);
        // Installs the CancelListener wrapper even with no caller listener. The override below
        // also wraps every later listener.
        setOnCancelListener(null);
    }

    public final void setSearch(GpsSearchTask gpsSearchTask) {
        search = gpsSearchTask;
        if (gpsSearchTask != null) {
            searchId = gpsSearchTask.type;
        } else {
            searchId = -1;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialogs_loading);
        ((ImageView) findViewById(R.id.dialogs_loading_spinner)).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading));
        MainActivity mainActivity = activity;
        // The lookup needs activity to have been set by the caller; otherwise the task passed to
        // setSearch is kept.
        if (mainActivity != null) {
            search = mainActivity.getActiveSearch(searchId);
            mainActivity.trackScreen("Search Loading");
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        // The id is read first: the base restore runs onCreate, which looks the search up by it.
        if (bundle != null) {
            searchId = bundle.getInt("save_search_id", -1);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle onSaveInstanceState = super.onSaveInstanceState();
        SearchTask searchTask = search;
        int i = searchId;
        if (searchTask != null) {
            // The live task's type wins over the stored id.
            i = searchTask.type;
        }
        onSaveInstanceState.putInt("save_search_id", i);
        return onSaveInstanceState;
    }

    @Override
    public final void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(new CancelListener(this, onCancelListener));
    }
}
