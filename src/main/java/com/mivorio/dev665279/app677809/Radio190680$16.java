/*
 * Handles a track info result for one AudioItem on a Radio190680 instance. It removes dialog 3,
 * calls access$6900, fills the trackInfo fields from the item and the result, calls access$6700,
 * sets showingTrackInfo, calls access$7200 and then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190680$16 implements TrackInfoListener
{

    final Radio190680 this$0;
    final AudioItem val$item;

    Radio190680$16(Radio190680 radio, AudioItem audioitem)
    {
        this.this$0 = radio;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.this$0.removeDialog(3);
        Radio190680.access$6900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio190680.access$6700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio190680.access$7200(this.this$0);
        this.this$0.showDialog(2);
    }
}
