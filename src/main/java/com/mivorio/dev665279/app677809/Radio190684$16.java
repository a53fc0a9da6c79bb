/*
 * Track-info callback bound to one AudioItem: it closes dialog 3, cancels the radio's thread,
 * fills the radio's track-info fields from the item and the lookup result, and then shows dialog
 * 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190684$16
    implements TrackInfoListener
{

    final AudioItem item;
    final Radio190684 radio;

    Radio190684$16(Radio190684 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.cancelThread();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year beside the
        // item's title and description.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches, so it is empty whatever the lookup
        // returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        // The flag is set before updateDialogs runs, so the refresh sees that track info is being
        // shown.
        radio.showingTrackInfo = true;
        radio.updateDialogs();
        radio.showDialog(2);
    }
}
