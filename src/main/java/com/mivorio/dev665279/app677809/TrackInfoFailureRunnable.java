package com.mivorio.dev665279.app677809;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Radio190658 radio;
	final AudioItem item;

	TrackInfoFailureRunnable(Radio190658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the null-info path in LocalTrackInfoListener, but prepareTrackInfo runs before the
		// fields are filled.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2); 
	}
}
