package app.filters;

/**
 * Marks the owner that FilterOptionsLoader tells once the filter options are loaded.
 */
public interface FilterListener {
}
