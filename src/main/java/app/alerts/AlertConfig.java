package app.alerts;

/**
 * Marks the owner that AlertWaiter reports to once an alert fetch has ended.
 */
public interface AlertConfig {
}
