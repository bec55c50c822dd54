package m1;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over the items of an XML entries array.
 */
public final class ObjectArrayAdapter extends ArrayAdapter<Object> {
    public ObjectArrayAdapter(Context context, Object[] items) {
        // Each item shows through its toString in the platform's simple spinner row.
        super(context, android.R.layout.simple_spinner_item, items);
    }
}
