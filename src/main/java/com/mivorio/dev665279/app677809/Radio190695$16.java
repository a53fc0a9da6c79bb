package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Handles a track-info lookup result. It removes dialog 3, fills the activity's track-info fields
 * from the item and the TrackInfo, refreshes and prepares the dialog, then shows dialog 2.
 */
final class Radio190695$16 implements TrackInfoListener {

    private final AudioItem item;
    private final Radio190695 radio;

    Radio190695$16(Radio190695 activity, AudioItem i) {
        radio = activity;
        item = i;
    }


    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        Radio190695.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to blank, so no field keeps a value
        // from an earlier track.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio190695.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio190695.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
