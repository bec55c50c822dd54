/*
 * Resolves ColorStateList resources on any API level. From Android M the platform call is used
 * directly. Before that, lists inflated from XML are cached per Context and resource id together
 * with the Configuration they were made under, and an entry is dropped once the context's
 * configuration no longer equals it. Plain color values and failed inflations are not cached and
 * are left to ContextCompat.
 */
package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public abstract class ColorStateListCache {

    /**
     * One TypedValue per thread is reused for resource lookups, so concurrent callers never share
     * it.
     */
    public static final ThreadLocal typedValueHolder = new ThreadLocal<>();
    /**
     * Context keys are held weakly, so cached lists do not keep a context alive. Every access goes
     * through cacheLock because WeakHashMap is not thread-safe.
     */
    public static final WeakHashMap colorCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public static void cacheColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray array = (SparseArray) colorCache.get(context);
            if (array == null) {
                array = new SparseArray();
                colorCache.put(context, array);
            }
            // append replaces any existing entry for the same id, so when two threads inflate the
            // same list, the later store is the one kept.
            array.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList colorStateList = null;
        synchronized (cacheLock) {
            SparseArray array = (SparseArray) colorCache.get(context);
            if (array != null && array.size() > 0) {
                CacheEntry entry = (CacheEntry) array.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        colorStateList = entry.colorStateList;
                    } else {
                        // A stale entry is removed, and the list is inflated again below under the
                        // current configuration.
                        array.remove(resId);
                    }
                }
            }
        }
        if (colorStateList != null) {
            return colorStateList;
        }
        boolean isColorRes = false;
        Resources resources = context.getResources();
        TypedValue value = (TypedValue) typedValueHolder.get();
        if (value == null) {
            value = new TypedValue();
            typedValueHolder.set(value);
        }
        // Passing true resolves references, so a resource that points at a color reports that
        // color's type.
        resources.getValue(resId, value, true);
        int type = value.type;
        // Plain color integers cannot be inflated from XML.
        if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
            isColorRes = true;
        }
        if (!isColorRes) {
            XmlResourceParser xmlParser = resources.getXml(resId);
            try {
                colorStateList = ColorStateListInflaterCompat.createFromXml(resources, xmlParser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                xmlParser.close();
            }
        }
        if (colorStateList != null) {
            cacheColorStateList(context, resId, colorStateList);
            return colorStateList;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
