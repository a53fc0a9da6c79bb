package com.mivorio.dev665279.app677809;

import android.app.Activity;
import android.widget.Toast;

final class NoTrackInfoRunnable
  implements Runnable
{
  final Activity outer;

  NoTrackInfoRunnable(Activity radio)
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
