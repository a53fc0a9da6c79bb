/*
 * Track-info callback that removes dialog 3, fills the radio's track-info fields from the
 * TrackInfo, or blanks when it is null, then refreshes the views and dialog and shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190688$16 implements TrackInfoListener {
    private final Radio190688 radio;
    private final AudioItem item;

    Radio190688$16(Radio190688 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removed first so both dialogs are never up together.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum  = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";

        }

        // Always cleared here, whatever info holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDialog();
        radio.showDialog(2);
    }
}
