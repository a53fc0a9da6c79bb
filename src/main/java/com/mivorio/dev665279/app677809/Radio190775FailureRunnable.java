/*
 * Posted when track info cannot be fetched; it closes dialog 3 and shows a toast.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190775FailureRunnable implements Runnable {
    final Radio190775 radio;

    Radio190775FailureRunnable(Radio190775 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
