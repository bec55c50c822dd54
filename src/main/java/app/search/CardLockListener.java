package app.search;

import android.widget.CompoundButton;

/**
 * Keeps the card-lock choice on the home fragment so the next search start passes it along.
 */
public final class CardLockListener implements CompoundButton.OnCheckedChangeListener {

    public final HomeFragment home;

    public CardLockListener(HomeFragment home) {
        this.home = home;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The choice is only remembered once a search task is available.
        if (home.searchRequest != null) home.cardLocked = isChecked;
    }
}
