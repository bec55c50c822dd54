/*
 * Holds one option of a filter group: an id, a name, display text and a reference back to its
 * group. It is built either from a JSON object, where each missing, null or unreadable field
 * becomes an empty string, or from a given name and display text with an empty id.
 */
package app.filters;

import org.json.JSONObject;

public final class FilterOption {

    public final String optionId; // identifier of filter group option
    public final String optionName; // option name
    public final String displayName; // display name
    public final FilterGroup filter; // reference to filter group

    public FilterOption(JSONObject obj, FilterGroup filter) {
        // parse options
        String optionId;
        // If obj itself is null, the NullPointerException from isNull lands in this catch, as it
        // does for the two fields below, so all three fields end up empty rather than null.
        try {
            if (true != obj.isNull("id"))
                optionId = obj.getString("id");
            else
                optionId = "";
        }
        catch(Exception e) {
            optionId = "";
        }
        String optionName;
        try {
            if (true != obj.isNull("name"))
                optionName = obj.getString("name");
            else
                optionName = "";
        }
        catch(Exception e) {
            optionName = "";
        }
        String displayName;
        try {
            if (true != obj.isNull("display"))
                displayName = obj.getString("display");
            else
                displayName = "";
        }
        catch(Exception e) {
            displayName = "";
        }

        // assign option
        this.optionId = optionId;
        this.optionName = optionName;
        this.displayName = displayName;
        this.filter = filter;
    }

    /**
     * The id is always empty here, and the name and display text are stored as given, even if
     * null.
     */
    public FilterOption(String optionName, String optionDisplay, FilterGroup filterGroup) {
        // assign option
        this.optionId = "";
        this.optionName = optionName;
        this.displayName = optionDisplay;
        this.filter = filterGroup;
    }

}
