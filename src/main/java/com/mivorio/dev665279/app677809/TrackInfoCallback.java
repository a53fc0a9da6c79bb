/*
 * Fills the activity's track info fields from a TrackInfo lookup for an item and shows the track
 * info dialog, using empty artist, album and year when the lookup gives null.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio190677 activity;
	final AudioItem item;
	TrackInfoCallback(Radio190677 r, AudioItem i) {
		this.activity = r;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		// Title and description always come from the item; only artist, album and year depend on
		// info, and the shoutcast field is always blank here.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoDisplay();
		activity.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the dialog is prepared after the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
