/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
   final Radio190682 radio;

   TrackInfoErrorTask(Radio190682 _radio) {
      radio = _radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
