/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190680$18 implements Runnable
{

    final Radio190680 this$0;

    Radio190680$18(Radio190680 radio)
    {
        this.this$0 = radio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
