/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * every other track-info field blanked.
 */
package com.mivorio.dev665279.app677809;

final class Radio190688$17 implements Runnable {
    private final Radio190688 radio;
    private final AudioItem item;

    Radio190688$17(Radio190688 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Refreshes before the new values are set, unlike the TrackInfo callback, which refreshes
        // after.
        radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
