/*
 * Holds the welcome message and footer text of one fetched alert, both starting as empty strings.
 */
package app.alerts;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class Alert {
    public String footerText = "";
    public String welcomeMessage = "";

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).setTimeZone(TimeZone.getTimeZone("America/New York"));
    }
}
