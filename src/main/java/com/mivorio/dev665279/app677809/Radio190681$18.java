/*
 * Ends a failed track-info request by removing the owner's dialog 3 and showing a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio190681 owner;

    TrackInfoErrorRunnable(Radio190681 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
