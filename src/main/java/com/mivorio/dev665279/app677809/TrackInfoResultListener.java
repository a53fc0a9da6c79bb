/*
 * Fills the radio's track-info fields when a lookup for one audio item finishes, then refreshes
 * the info views and playback UI and shows dialog 2. Title and description always come from the
 * item. Artist, album and year come from the result, or become empty strings when the result is
 * null.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoResultListener implements TrackInfoListener {

    final Radio190678 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio190678 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
