package com.mivorio.dev665279.app677809;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track information could not be retrieved.
 */
final class Radio190695$18 implements Runnable {

    private final Radio190695 radio;

    Radio190695$18(Radio190695 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
