/*
 * Declares no methods, so it works only as a type marker.
 */
package m2;

public interface QueuedItem {
}
