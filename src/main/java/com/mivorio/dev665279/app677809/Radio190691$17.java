package com.mivorio.dev665279.app677809;

/**
 * Shows only the item's title and description, with the other track-info fields blank. It differs
 * from Radio190691$16 in calling syncTrackInfoFlags before the fields are set and before
 * showingTrackInfo becomes true.
 */
final class Radio190691$17 implements Runnable {
    final Radio190691 radio;
    final AudioItem item;

    Radio190691$17(Radio190691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.syncTrackInfoFlags();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        Radio190691 activity = this.radio;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
