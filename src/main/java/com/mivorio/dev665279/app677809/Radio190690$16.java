/*
 * Track-info callback that fills the track fields of Radio190690 from the AudioItem and the
 * returned TrackInfo. It removes dialog 3 and then shows dialog 2 once the fields are set.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190690$16 implements TrackInfoListener {
    final Radio190690 this$0;
    final AudioItem val$item;
    
    Radio190690$16(Radio190690 radio190690, AudioItem item) {
        super();
        this$0 = radio190690;
        val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio190690.access$6900(this$0);
        this$0.trackTitle = val$item.title;
        // With no info, artist, album and year are set to empty strings, so no values from an
        // earlier track carry over.
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio190690.access$6700(this$0);
        // showingTrackInfo is set before access$7200 and showDialog(2), so those calls see it as
        // true.
        this$0.showingTrackInfo = true;
        Radio190690.access$7200(this$0);
        this$0.showDialog(2);
    }
}
