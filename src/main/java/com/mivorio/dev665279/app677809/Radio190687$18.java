/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

// Runnable that signals track info processing error.
final class Radio190687$18 implements Runnable
{
	final Radio190687 radio;

	Radio190687$18(Radio190687 radio)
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
