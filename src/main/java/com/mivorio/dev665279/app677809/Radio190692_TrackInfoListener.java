/*
 * Fills the activity's track-info fields from looked-up info plus the item's title and
 * description, then shows dialog 2, following the same steps as Radio190692_ShowTrackInfoTask.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190692_TrackInfoListener implements TrackInfoListener {
	final Radio190692 activity;
	final AudioItem item;

	Radio190692_TrackInfoListener(Radio190692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
			activity.dismissLoadingDialog();
			activity.clearTrackInfoFields();
			activity.trackInfoTitle = item.title;
			// A null info still opens the dialog, with empty artist, album and year.
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Shoutcast stays blank here whatever the info holds.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfoText();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
	}
}
