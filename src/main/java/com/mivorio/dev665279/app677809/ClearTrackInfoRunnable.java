/*
 * Dismisses dialog 3 and shows dialog 2 on the radio activity. The track info comes only from the
 * item's title and description, with artist, album, year and shoutcast fields blanked, and the
 * info views are refreshed before the dialog opens.
 */
package com.mivorio.dev665279.app677809;

final class ClearTrackInfoRunnable implements Runnable {

    final Radio190678 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(Radio190678 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
