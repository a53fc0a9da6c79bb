/*
 * A runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * radio's context.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190689$18 implements Runnable {
    final Radio190689 radio;

    Radio190689$18(Radio190689 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
