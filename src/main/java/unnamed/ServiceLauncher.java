package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Starts services that promote themselves to the foreground: a foreground start from API 26, a
 * plain start before.
 */
public final class ServiceLauncher {

    private ServiceLauncher() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
