/*
 * Receives the result of a track-info lookup for one AudioItem, copies it into the Radio190658
 * trackInfo fields, applies them and shows dialog 2 after removing dialog 3. Title and description
 * always come from the item; a null TrackInfo leaves artist, album and year as empty strings.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class LocalTrackInfoListener implements TrackInfoListener  {
	
	final Radio190658 radio;
	final AudioItem item;

	LocalTrackInfoListener(Radio190658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if(null != info) {
		  radio.trackInfoArtist = info.artist;	
		  radio.trackInfoAlbum = info.album;
		  radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";	
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();	
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
		
	}

}
