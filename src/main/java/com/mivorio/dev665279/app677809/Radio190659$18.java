/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev665279.app677809:
//            Radio190659

final class Radio190659$18
    implements Runnable
{

    final Radio190659 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio190659$18(Radio190659 radio)
    {
        this.radio = radio;
    }
}
