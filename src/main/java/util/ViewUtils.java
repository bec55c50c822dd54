package util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Small helpers shared by the views and pages.
 */
public final class ViewUtils {
    /**
     * Maps a code of the typeface attribute (attrs.xml) to a typeface: 0 keeps the given one.
     */
    public static Typeface getTypeface(int code, Context context, Typeface typeface) {
        // Codes 1 and 2 keep the given family and only change its style; codes 3 to 5 name a
        // family and drop the given typeface; any other code, 0 included, returns the given
        // typeface unchanged.
        switch (code) {
            case 1:
                return Typeface.create(typeface, Typeface.BOLD);
            case 2:
                return Typeface.create(typeface, Typeface.ITALIC);
            case 3:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 4:
                // the card-lock box
                return Typeface.create("sans-serif-condensed", Typeface.BOLD);
            case 5:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return typeface;
        }
    }

    public static String indexedKey(String prefix, int index) {
        // No separator: ("filterKey", 12) and ("filterKey1", 2) both give "filterKey12".
        return prefix + index;
    }

    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkState(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}
