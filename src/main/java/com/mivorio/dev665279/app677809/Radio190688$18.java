/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190688$18 implements Runnable {
    private final Radio190688 radio;

    Radio190688$18(Radio190688 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
