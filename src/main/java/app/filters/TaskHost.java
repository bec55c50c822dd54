package app.filters;

/**
 * Marks the owner that TaskDispatcher delivers search results to.
 */
public interface TaskHost {
}
