/*
 * Receives looked-up TrackInfo for one AudioItem and turns it into the owner's track-info dialog.
 * It first clears dialog 3 and the timeout timer, copies the title and description from the item
 * and the artist, album and year from the info. It then builds the dialog, marks it showing,
 * refreshes it and shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio190681 owner;
    final AudioItem item;

    TrackInfoCallback(Radio190681 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTimeoutTimer();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.initTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updateTrackInfo();
        owner.showDialog(2);
    }
}
