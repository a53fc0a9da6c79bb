/*
 * Shows track info from the item alone: closes dialog 3, resets the radio's fields, and sets title
 * and description with the other fields empty. It then opens dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class TrackInfoApplyTask implements Runnable {
    final Radio190682 radio;
    final AudioItem item;

    TrackInfoApplyTask(Radio190682 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike PlaylistLoadListener, the dialog is prepared here before the fields are filled.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
