/*
 * Fills the activity's track info from the audio item alone, using its title and description and
 * blanking artist, album, year and shoutcast, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev665279.app677809;

final class Radio190775FallbackInfoRunnable implements Runnable {
    final Radio190775 radio;
    final AudioItem item;

    Radio190775FallbackInfoRunnable(Radio190775 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Here the playback UI is refreshed before the fields are set, while
        // Radio190775TrackInfoListener refreshes it afterwards.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, so they never show a mix of old
        // and new values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        
    }
}
