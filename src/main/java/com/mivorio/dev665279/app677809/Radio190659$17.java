/*
 * Runnable that dismisses dialog 3 and shows dialog 2 for an item using only its title and
 * description, with every other track info field blank.
 */
package com.mivorio.dev665279.app677809;

// Referenced classes of package com.mivorio.dev665279.app677809:
//            Radio190659

final class Radio190659$17
    implements Runnable
{

    final Radio190659 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio190659.access$6900(radio);
        // Unlike the listener in Radio190659$16, this calls access$7200 before the fields are
        // filled rather than after.
        Radio190659.access$7200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190659.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio190659$17(Radio190659 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
