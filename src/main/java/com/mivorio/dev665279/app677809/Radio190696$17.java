/*
 * Runnable that shows track info for one AudioItem from the item alone: it fills title and
 * description, blanks the other trackInfo fields, then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class Radio190696$17 implements Runnable {
	final Radio190696 owner;
	final AudioItem audioItem;

	Radio190696$17(Radio190696 radio, AudioItem item) {
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio190696.access$6900(owner);
		// Unlike the listener version, access$7200 is called here before the fields are filled.
		Radio190696.access$7200(owner);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio190696.access$6700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
