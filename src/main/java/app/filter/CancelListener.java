/*
 * Wraps a dialog cancel listener so that cancelling the LoadingDialog first calls submit on the
 * dialog's search task and then forwards the event to the wrapped listener.
 */
package app.filter;

import android.content.DialogInterface;

import app.filters.SearchTask;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final DialogInterface.OnCancelListener listener;
    public final LoadingDialog owner;

    public CancelListener(LoadingDialog loadingDialog, DialogInterface.OnCancelListener onCancelListener) {
        this.owner = loadingDialog;
        this.listener = onCancelListener;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The task is read from the owner at cancel time, so it is whichever task the dialog holds
        // then. Either step is skipped when its target is null.
        SearchTask searchTask = owner.search;
        if (searchTask != null) {
            searchTask.submit();
        }
        DialogInterface.OnCancelListener onCancelListener = listener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
