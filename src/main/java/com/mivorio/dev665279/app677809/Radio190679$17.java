/*
 * Runnable that dismisses dialog 3, re-enables the buttons and shows dialog 2 with only the item's
 * title and description, blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev665279.app677809;

final class Radio190679$17 implements Runnable {
	final Radio190679 radio;
	final AudioItem item;

	Radio190679$17(Radio190679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.enableOnlyEnabledButtons();
		radio.adjustControlsForDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setInitialTrackInfoDialogItems();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
