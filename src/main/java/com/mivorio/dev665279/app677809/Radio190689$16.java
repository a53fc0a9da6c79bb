/*
 * A track-info callback for one AudioItem: it removes dialog 3, fills the radio's track-info
 * fields and shows dialog 2. The title and description always come from the item, while artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190689$16 implements TrackInfoListener {
    final Radio190689 radio;
    final AudioItem item;

    Radio190689$16(Radio190689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio190689.access$6900(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on both paths, so a value left by an earlier lookup does not remain.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio190689.access$6700(this.radio);
        // Set before showDialog(2), after access$6700 and before access$7200.
        this.radio.showingTrackInfo = true;
        Radio190689.access$7200(this.radio);
        this.radio.showDialog(2);
    }
}
