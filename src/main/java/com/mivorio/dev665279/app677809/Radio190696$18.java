/*
 * Runnable that removes dialog 3 on the owner and shows a toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190696$18 implements Runnable {
	final Radio190696 owner;

	Radio190696$18(Radio190696 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
