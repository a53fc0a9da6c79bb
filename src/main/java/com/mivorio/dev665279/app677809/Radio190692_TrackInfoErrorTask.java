/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190692_TrackInfoErrorTask implements Runnable {
	final Radio190692 activity;

	Radio190692_TrackInfoErrorTask(Radio190692 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
