package unnamed;

import android.view.MenuItem;

/**
 * Shows a spinning progress bar in place of the refresh action while a playlist refresh runs.
 */
public final class RefreshIndicator {

    private RefreshIndicator() {
    }

    public static void start(MenuItem item) {
        item.setActionView(R.layout.refresh_indicator);
    }

    /** Brings the item's icon back. */
    public static void stop(MenuItem item) {
        item.setActionView(null);
    }
}
