/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Radio190694 activity;

	TrackInfoFailure(Radio190694 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
