package base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A page of BaseActivity. Its dialogs are DialogFragments among its children that ask the page for
 * the dialog, so they come back after recreation; one shows at a time.
 */
public class BaseFragment extends Fragment {
    /**
     * 1 once a search result came.
     */
    public int state = 0;

    public final void showDialog(int id, Bundle args) {
        // Keeps to one dialog at a time: an open one is dismissed first.
        dismissDialog();
        PageDialog dialog = new PageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("id", id);
        arguments.putBundle("args", args);
        dialog.setArguments(arguments);
        // The tag ties showing to dismissDialog's lookup.
        dialog.show(getChildFragmentManager(), "page_dialog");
    }

    public final void dismissDialog() {
        // Not attached means no child manager to ask, so nothing is dismissed.
        Fragment dialog = isAdded() ? getChildFragmentManager().findFragmentByTag("page_dialog") : null;
        if (dialog != null) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * savedState is the dialog's own saved state after recreation, else null.
     */
    public Dialog onCreateDialog(int id, Bundle args, Bundle savedState) {
        // Null falls back to DialogFragment's plain dialog.
        return null;
    }

    public boolean onBackPressed() {
        return false;
    }

    public static final class PageDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The key DialogFragment saves its Dialog's state under.
            Bundle dialogState = savedInstanceState != null ? savedInstanceState.getBundle("android:savedDialogState") : null;
            // The id and args live in the fragment's arguments, so a recreated dialog is rebuilt
            // the same way. The parent must be a BaseFragment.
            Dialog dialog = ((BaseFragment) getParentFragment()).onCreateDialog(requireArguments().getInt("id"),
                    requireArguments().getBundle("args"), dialogState);
            return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
        }
    }
}
