/*
 * Called back with track details for one audio item: it closes dialog 3, clears the activity's
 * track info, and fills it from the item's title and description plus the artist, album and year
 * from the TrackInfo. Fields with no source are set to empty strings, then the views and playback
 * UI are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190775TrackInfoListener implements TrackInfoListener {
    final Radio190775 radio;
    final AudioItem item;

    Radio190775TrackInfoListener(Radio190775 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        
        radio.trackInfoTitle = item.title;
        // A null TrackInfo falls back to empty strings, so this listener never writes null into
        // those three fields.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.updateTrackInfoViews();
        // The flag is set before showDialog so that code run while the dialog is built sees that
        // track info is being shown.
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
        
    }
}
