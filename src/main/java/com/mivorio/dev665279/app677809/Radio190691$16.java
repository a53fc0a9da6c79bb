package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Track-info callback for one audio item. It closes dialog 3 and resets the activity's track-info
 * fields. It refills them from the item and the lookup result, updates the views, marks info as
 * showing, syncs flags, then opens dialog 2.
 */
final class Radio190691$16 implements TrackInfoListener {
    final Radio190691 radio;
    final AudioItem item;

    Radio190691$16(Radio190691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null lookup result sets empty strings, so updateTrackInfoViews gets no null for
        // artist, album or year.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.syncTrackInfoFlags();
        this.radio.showDialog(2);
    }
}
