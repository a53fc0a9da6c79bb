/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190679$18 implements Runnable {
	final Radio190679 radio;

	Radio190679$18(Radio190679 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
