/*
 * Failure path: closes dialog 3 and shows the unable_to_get_track_info toast over the activity.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190691$18 implements Runnable {
    final Radio190691 radio;

    Radio190691$18(Radio190691 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
