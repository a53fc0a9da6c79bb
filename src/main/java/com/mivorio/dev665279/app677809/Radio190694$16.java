/*
 * Replaces dialog 3 with dialog 2, filling the track-info fields from a TrackInfo. Title and
 * description always come from the item, and a null TrackInfo leaves artist, album and year blank.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio190694 activity;
	final AudioItem item;
	
	TrackInfoDialogListener(Radio190694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfoViews();
    	
    	activity.showingTrackInfo = true;
    	// Here the dialog is reset after the views are updated, unlike PlaylistTrackInfoListener.
    	activity.resetTrackInfoDialog();
    	activity.showDialog(2);
	}
}
