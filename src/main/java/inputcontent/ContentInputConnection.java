/*
 * Wraps an input connection so that committed content is offered to a callback first. On API 25
 * and above, commitContent wraps the platform info in the compat type and passes it to the
 * callback along with the flags and options. It falls back to the wrapped connection when the
 * callback returns false.
 */
package inputcontent;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentInputConnection extends InputConnectionWrapper {

	public final InputConnectionCompat.OnCommitContentListener callback;

	public ContentInputConnection(InputConnection target, InputConnectionCompat.OnCommitContentListener callback) {
		super(target, false);
		this.callback = callback;
	}

	@Override
	public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		InputContentInfoCompat info = null;

		// Below API 25, or with null info, the callback receives null.
		if(inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			info = InputContentInfoCompat.wrap(inputContentInfo);
		}

		if(callback.onCommitContent(info, flags, opts)) {
			return true;
		} else {
			return super.commitContent(inputContentInfo, flags, opts);
		}
	}
}
