/*
 * Runnable that shows the track-info dialog for an item using only the item's title and
 * description, with artist, album, year and shoutcast set blank.
 */
package com.mivorio.dev665279.app677809;

final class Radio190692_ShowTrackInfoTask implements Runnable {
	final Radio190692 activity;
	final AudioItem item;

	Radio190692_ShowTrackInfoTask(Radio190692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
			activity.dismissLoadingDialog();
			// Every field is reset before refreshTrackInfoText runs, so dialog 2 never shows
			// values kept from an earlier track.
			activity.clearTrackInfoFields();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfoText();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
	}
}
