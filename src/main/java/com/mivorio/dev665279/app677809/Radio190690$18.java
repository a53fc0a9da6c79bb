/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190690$18 implements Runnable {
    final Radio190690 this$0;
    
    Radio190690$18(Radio190690 radio190690) {
        super();
        this$0 = radio190690;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
