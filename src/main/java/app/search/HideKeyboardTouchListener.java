/*
 * Hides the soft keyboard when the user touches any view this listener is attached to, then moves
 * focus to the fragment's root view so no field keeps it.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class HideKeyboardTouchListener implements View.OnTouchListener {

    public final HomeFragment fragment;

    public HideKeyboardTouchListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Activity activity = fragment.getActivity();
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            if (fragment.getView() != null) fragment.getView().requestFocus();
        }
        // Returning false leaves the touch unconsumed, so clicks and scrolls on the touched view
        // still work.
        return false;
    }
}
