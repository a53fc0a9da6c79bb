package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The process-local broadcast bus between the services and the screens.
 */
public final class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcaster(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(LocalBroadcastManager.getInstance(context));
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
