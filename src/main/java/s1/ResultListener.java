package s1;

/**
 * Receives the number that a DeferredTask of kind 1 hands on.
 */
public interface ResultListener {
    void onResult(int value);
}
