/*
 * Handles loaded track info: it dismisses dialog 3, ends preparing, and copies the item's title
 * and description plus the artist, album and year onto the Radio190687 screen. It then shows
 * dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

// Track info listener for Preparing
final class Radio190687$16 implements TrackInfoListener
{
	final Radio190687 radio;
	final AudioItem item;

	Radio190687$16(Radio190687 radio, AudioItem item)
    {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
		radio.removeDialog(3);
		radio.finishPreparing();
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping values from an
		// earlier track, and the shoutcast field is cleared in both cases.
		if(trackInfo != null)
        {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
        else
        {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareGoogleTextStuff();
		radio.showingTrackInfo = true;
		radio.setLookupTrackInfoButtonStates();
		radio.showDialog(2);
	}
}
