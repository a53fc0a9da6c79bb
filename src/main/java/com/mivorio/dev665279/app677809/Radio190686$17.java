/*
 * Shows track info using only the AudioItem's own title and description. It removes dialog 3,
 * blanks the artist, album, year and Shoutcast fields, and then shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class Radio190686$17 implements Runnable
{
   final Radio190686 radio;
   final AudioItem item;
   
   Radio190686$17(Radio190686 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.radio.removeDialog(3);
      Radio190686.access$6900(this.radio);
      // access$7200 runs here before the fields are filled.
      Radio190686.access$7200(this.radio);
      
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio190686.access$6700(this.radio);

      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
