/*
 * A TrackInfoListener that removes dialog 3, fills the owning Radio190693's track-info fields from
 * the AudioItem's title and description plus the received artist, album and year, and shows dialog
 * 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio190693 radio;
	final AudioItem item;
	
	TrackInfoCallback(Radio190693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackDialog();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked.
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackDialog();
		radio.showingTrackInfo = true;
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}

}
