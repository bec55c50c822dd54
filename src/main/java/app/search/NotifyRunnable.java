package app.search;

/**
 * Runnable to call notifyDataSetChanged() on the search results adapter.
 */
public final class NotifyRunnable implements Runnable {
	public final SearchResultsAdapter adapter;
	/**
	 * RESET and UPDATED are handled the same way; both redraw the whole list.
	 */
	public final int kind;

	/**
	 * Call notifyDataSetChanged()
	 */
	static final int RESET = 0;

	/**
	 * Call notifyDataSetChanged()
	 */
	static final int UPDATED = 1;

	public NotifyRunnable(SearchResultsAdapter adapter, int type) {
		kind = type;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		switch(kind) {
		case RESET:
			adapter.notifyDataSetChanged();

			break;

		default:
			adapter.notifyDataSetChanged();

			break;
		}
	}
}
