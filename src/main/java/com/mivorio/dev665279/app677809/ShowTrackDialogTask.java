/*
 * A Runnable that fills the owning Radio190693's track-info fields from the AudioItem's title and
 * description only, blanks the artist, album, year and shoutcast fields, removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class ShowTrackDialogTask implements Runnable {

	final Radio190693 radio;
	final AudioItem item;
	
	ShowTrackDialogTask(Radio190693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackDialog();
		radio.prepareTrackDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
