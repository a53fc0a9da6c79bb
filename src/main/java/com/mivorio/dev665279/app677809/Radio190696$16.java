/*
 * Shows track info for one AudioItem: it removes dialog 3, fills the owner's trackInfo fields from
 * the item and the result, sets showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190696$16 implements TrackInfoListener {
	final Radio190696 owner;
	final AudioItem audioItem;

	Radio190696$16(Radio190696 radio, AudioItem item) {
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio190696.access$6900(owner);
		owner.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (null != trackinfo) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank on both branches; title and description always come from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio190696.access$6700(owner);
		owner.showingTrackInfo = true;
		Radio190696.access$7200(owner);
		owner.showDialog(2);
	}
}
