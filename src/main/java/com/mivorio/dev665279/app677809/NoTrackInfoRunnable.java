/*
 * A task that tells the user, on the given activity, that track details could not be fetched.
 */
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
    // removeDialog also drops the dialog's saved instance, so dialog 3 is built afresh if shown
    // again.
    outer.removeDialog(3);
    // Removes dialog 3 and shows a toast.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
