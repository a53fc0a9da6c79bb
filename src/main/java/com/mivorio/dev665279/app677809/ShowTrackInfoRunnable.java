/*
 * Shows the track info dialog for an item from its title and description alone, with artist,
 * album, year and shoutcast left empty.
 */
package com.mivorio.dev665279.app677809;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio190677 activity;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio190677 r, AudioItem i) {
		this.activity = r;
		this.item = i;
	}

	@Override
	public final void run() {
		// 3 and 2 are dialog ids on the activity; dialog 3 is removed before the fields are reset
		// and dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
