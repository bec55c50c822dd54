/*
 * Single callback: handleView takes a view and returns a boolean answer.
 */
package h0;

import android.view.View;

public interface ViewHandler {
    boolean handleView(View view);
}
