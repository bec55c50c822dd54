/*
 * Builds one search filter category's options from Android resources named after its key, so that
 * search tasks can list the options and record which are enabled. loadOptions must run before
 * getOption or getOptionCount return anything. Until then, and whenever the key's array is missing
 * or empty, options is null and the count is 0. Each option links back to this group, which is how
 * selected filters are later grouped by category key.
 */
package app.filters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class FilterGroup {
    public static final int defaultValue;
    /**
     * Either null or sized to the resource array; a slot stays null when its entry has no
     * non-empty display string.
     */
    public FilterOption[] options;
    public final String key;
    public final int nameResId;

    public FilterGroup(String key, int nameResId) {
        this.options = null;
        this.key = key;
        this.nameResId = nameResId;
    }

    /**
     * Returns null for any index outside 0..count-1, including every index while options is null.
     */
    public final FilterOption getOption(int i) {
        if(i >= 0 && i < this.getOptionCount()) {
            return this.options[i];
        }
        return null;
    }

    public final int getOptionCount() {
        int count;
        if(this.options == null) {
            count = 0;
        }
        else {
            count = this.options.length;
        }
        return count;
    }

    public final void loadOptions(Context context) {
        final String key = this.key;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String[] localized = null;
        try {
            // A missing identifier makes getStringArray throw, and the catch turns that into no
            // options.
            String template = String.format(Locale.US, "search_filter_%s_options", key);
            localized = resources.getStringArray(resources.getIdentifier(template, "array", packageName));
        }
        catch(Exception ex) {
            localized = null;
        }
        if(localized != null && localized.length > 0) {
            // Only a non-empty array gets slots; an empty one leaves options null and the loop
            // below runs zero times.
            this.options = new FilterOption[localized.length];
        }
        else {
            this.options = null;
        }
        if(localized != null) {
            String name;
            for(int i = 0; i < localized.length; ++i) {
                name = localized[i];
                String displayName = "";
                try {
                    // Spaces and commas become underscores to form a resource name, so entry "a
                    // b,c" under key "k" looks up search_filter_k_a_b_c_name.
                    String replaced = name == null ? "" : name.replace(" ", "_").replace(",", "_");
                    displayName = resources.getString(resources.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_name", key, replaced), "string", packageName));
                } catch(Exception ignore) {

                }
                // An empty or missing display string leaves this slot null instead of creating an
                // option.
                FilterOption option = TextUtils.isEmpty(displayName) ? null : new FilterOption(name, displayName, FilterGroup.this);
                if(option != null) {
                    try {
                        resources.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_icon", key, name == null ? "" : name.replace(" ", "_").replace(",", "_")), "drawable", packageName);
                    }
                    catch(Exception ignored) {
                    }
                }
                if(this.options != null && i >= 0 && i < this.options.length) {
                    this.options[i] = option;
                }
            }
            return;
        }
        this.options = null;
    }

    static {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        defaultValue = 0;
        SimpleDateFormat fDate = new SimpleDateFormat(pattern, Locale.US);
        fDate.setTimeZone(TimeZone.getTimeZone("America/New York"));
    }
}
