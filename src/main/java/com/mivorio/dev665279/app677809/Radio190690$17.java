/*
 * Runnable that fills the track fields from the AudioItem alone, leaving artist, album, year and
 * Shoutcast empty. Unlike Radio190690$16, it calls access$7200 before setting the fields, then
 * shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class Radio190690$17 implements Runnable {
    final Radio190690 this$0;
    final AudioItem val$item;
    
    Radio190690$17(Radio190690 radio190690, AudioItem item) {
        super();
        this$0 = radio190690;
        val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio190690.access$6900(this$0);
        Radio190690.access$7200(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio190690.access$6700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
