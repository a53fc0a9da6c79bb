/*
 * Dismisses dialog 3 on the radio activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio190678 radio;

    TrackInfoErrorRunnable(Radio190678 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
