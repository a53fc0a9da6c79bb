/*
 * A runnable that shows the track-info dialog for one item without looked-up details. It fills the
 * same fields as Radio190689$16 does for a null TrackInfo, except that access$7200 runs before the
 * fields are set rather than after them.
 */
package com.mivorio.dev665279.app677809;

final class Radio190689$17 implements Runnable {
    final Radio190689 radio;
    final AudioItem item;

    Radio190689$17(Radio190689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio190689.access$6900(this.radio);
        Radio190689.access$7200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio190689.access$6700(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
