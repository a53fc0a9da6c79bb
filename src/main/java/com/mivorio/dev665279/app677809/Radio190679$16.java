/*
 * When a track-info lookup answers, this dismisses dialog 3, re-enables the buttons and fills the
 * radio's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190679$16 implements TrackInfoListener {
	final Radio190679 radio;
	final AudioItem item;

	Radio190679$16(Radio190679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.enableOnlyEnabledButtons();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// lookup.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setInitialTrackInfoDialogItems();
		radio.showingTrackInfo = true;
		radio.adjustControlsForDialog();
		radio.showDialog(2);
	}
}
