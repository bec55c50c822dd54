/*
 * Owns the background AlertWaiter and holds what it produces: the latest welcome Alert, stored
 * under the manager's monitor, and the config that is told when loading ends.
 */
package app.alerts;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AlertManager {

    public static final SimpleDateFormat DATE_FORMAT;

    public final Context context;
    public final AlertWaiter waiter;

    public Alert welcomeData;
    public Date lastDismissed;

    public AlertManager(Context context, AlertConfig alertConfig){
        this.welcomeData = null;
        this.lastDismissed = null;
        this.waiter = new AlertWaiter(this);
        this.context = context;
        this.config = alertConfig;
        // Starting the thread last means it begins only after context and config are assigned.
        this.waiter.start();
    }

    /**
     * Sets the stop flag under the waiter's lock and wakes it; run then returns without fetching,
     * even if a fetch was also pending.
     */
    public final void requestStop() {
        synchronized(this.waiter.lock){
            this.waiter.stopRequested = true;
            this.waiter.lock.notifyAll();
        }
    }

    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final AlertConfig config;

}
