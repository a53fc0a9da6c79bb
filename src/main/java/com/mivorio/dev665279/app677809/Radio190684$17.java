/*
 * Runnable bound to one AudioItem that opens dialog 2 with only the item's title and description,
 * leaving every other track-info field blank.
 */
package com.mivorio.dev665279.app677809;

final class Radio190684$17
    implements Runnable
{

    final AudioItem item;
    final Radio190684 radio;

    Radio190684$17(Radio190684 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelThread();
        // Here updateDialogs runs before the fields are filled and before showingTrackInfo is set.
        radio.updateDialogs();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
