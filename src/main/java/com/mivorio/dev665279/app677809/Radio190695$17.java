package com.mivorio.dev665279.app677809;

/**
 * Shows dialog 2 using only the item's title and description, with the other fields blank. Unlike
 * the lookup listener, it prepares the dialog before the fields are filled and refreshes them
 * afterwards.
 */
final class Radio190695$17 implements Runnable {

    private final AudioItem item;
    private final Radio190695 radio;

    Radio190695$17(Radio190695 activity, AudioItem i) {
        radio = activity;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio190695.resetTrackInfo(radio);
        Radio190695.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190695.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
