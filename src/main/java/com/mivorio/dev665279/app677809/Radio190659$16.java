/*
 * Track-info listener that dismisses dialog 3, fills the radio's track info fields from the item
 * and the lookup result, sets showingTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

// Referenced classes of package com.mivorio.dev665279.app677809:
//            Radio190659

final class Radio190659$16
    implements TrackInfoListener
{

    final Radio190659 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo pTrackInfo)
    {
        radio.removeDialog(3);
        Radio190659.access$6900(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (pTrackInfo != null)
        {
            radio.trackInfoArtist = pTrackInfo.artist;
            radio.trackInfoAlbum = pTrackInfo.album;
            radio.trackInfoYear = pTrackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190659.access$6700(radio);
        radio.showingTrackInfo = true;
        Radio190659.access$7200(radio);
        // Dialog 2 is shown only after every track info field has been set.
        radio.showDialog(2);
    }

    Radio190659$16(Radio190659 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
