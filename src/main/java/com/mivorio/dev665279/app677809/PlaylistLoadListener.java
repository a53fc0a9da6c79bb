/*
 * When track info for an item arrives, closes dialog 3, resets the radio's track info fields, and
 * fills them from the item. If trackInfo is not null, artist, album and year come from it;
 * otherwise those three are left empty. It then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class PlaylistLoadListener implements TrackInfoListener {
    final Radio190682 radio;
    final AudioItem item;

    PlaylistLoadListener(Radio190682 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // no track info available
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The fields are pushed to the display only after every one of them is set, and
        // showingTrackInfo is set before the dialog opens.
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
