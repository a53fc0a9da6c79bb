/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190684$18
    implements Runnable
{

    final Radio190684 radio;

    Radio190684$18(Radio190684 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
