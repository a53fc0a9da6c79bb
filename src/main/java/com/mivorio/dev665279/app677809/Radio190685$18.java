package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190685$18
  implements Runnable
{
  final Radio190685 outer;

  Radio190685$18(Radio190685 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
