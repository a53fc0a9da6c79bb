/*
 * Shows track info for an item without any lookup. Only title and description are filled, the
 * other fields are blanked, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev665279.app677809;

final class PlaylistTrackInfoListener implements Runnable {
	final Radio190694 activity;
	final AudioItem item;

	PlaylistTrackInfoListener(Radio190694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The dialog is reset before the fields are set, unlike TrackInfoDialogListener.
		activity.resetTrackInfoDialog();
		
    	activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

    	activity.updateTrackInfoViews();
    	
    	activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
