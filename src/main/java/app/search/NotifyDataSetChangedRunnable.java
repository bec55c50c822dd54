/*
 * Refreshes the favorites adapter on the handler's thread. Both action codes, 0 for image updates
 * and 1 for favorites updates, call notifyDataSetChanged.
 */
package app.search;

public final class NotifyDataSetChangedRunnable implements Runnable {

	public final FavoritesAdapter adapter;
	public final int action;

	public NotifyDataSetChangedRunnable(FavoritesAdapter adapter, int action) {
		this.action = action;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		switch(action) {
		case 0:
			adapter.notifyDataSetChanged();
			break;
		default:
			adapter.notifyDataSetChanged();
			break;
		}
	}

}
