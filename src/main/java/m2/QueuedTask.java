package m2;

/**
 * An item of TaskDispatcher's queue that delivers itself to the given output.
 */
public interface QueuedTask {
    void deliver(QueueOutput output);
}
