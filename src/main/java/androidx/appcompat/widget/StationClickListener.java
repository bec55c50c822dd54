package androidx.appcompat.widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.filters.GasStation;

import java.util.Locale;

/**
 * Click on a station row: kind 1, a favorite's map image, opens directions like ItemClickListener
 * mode 0; kinds 2 and 3 dial the phone number value.
 */
public final class StationClickListener implements View.OnClickListener {
    public final Object adapter;
    public final Object value;
    public final int kind;

    public StationClickListener(Object adapter, Object value, int kind) {
        this.adapter = adapter;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        if (kind == 1) {
            GasStation station = (GasStation) value;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?sddr=%s&daddr=%s",
                    Uri.encode(station.formatAddress(false)), Uri.encode(station.formatAddress(false)))));
        } else {
            // value is appended as it is, so it must already be a dialable number string.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
        }
        // Needed when the view's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app to handle the intent, the click does nothing.
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            // no app to handle it
        }
    }
}
