/*
 * Declares no methods; QueuedTask.deliver takes one as its delivery target.
 */
package m2;

public interface QueueOutput {
}
