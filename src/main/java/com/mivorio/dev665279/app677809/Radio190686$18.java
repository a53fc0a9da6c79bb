/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained. No
 * track-info fields are changed.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190686$18 implements Runnable
{
   final Radio190686 radio;
   
   Radio190686$18(Radio190686 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
