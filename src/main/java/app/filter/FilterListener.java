package app.filter;

/**
 * Marks the page that FilterClickListener re-runs its search for after the filters changed.
 */
public interface FilterListener {
}
