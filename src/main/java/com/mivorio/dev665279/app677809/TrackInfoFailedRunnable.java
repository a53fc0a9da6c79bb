/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio190677 activity;
	TrackInfoFailedRunnable(Radio190677 r) {
		this.activity = r;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
