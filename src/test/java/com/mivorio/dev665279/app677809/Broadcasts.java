/*
 * Registers itself with the app's LocalBroadcastManager for the given actions and keeps each
 * matching intent in arrival order. Both readers first idle the main looper, so broadcasts still
 * queued there are delivered before the list is read.
 */
package com.mivorio.dev665279.app677809;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import android.support.v4.content.LocalBroadcastManager;

/** Test helper: records the local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter requires nothing of an intent's categories; an intent with no categories
        // still matches it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Delivers what is queued and returns the actions received so far, in order. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when nothing has arrived, so a call here also asserts
        // that at least one broadcast was received.
        return received.get(received.size() - 1);
    }
}
