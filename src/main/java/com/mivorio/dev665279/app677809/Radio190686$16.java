/*
 * Once a TrackInfo lookup for one AudioItem answers, removes dialog 3, fills the activity's
 * track-info fields and shows dialog 2. The title and description always come from the item; the
 * artist, album and year come from the lookup.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio190686$16 implements TrackInfoListener
{
   final Radio190686 radio;
   final AudioItem item;
   
   Radio190686$16(Radio190686 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
    
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      this.radio.removeDialog(3);
      
      Radio190686.access$6900(this.radio);

      this.radio.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with the artist, album and year left blank.
      if (null != trackInfo)
      {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;

      // All the fields are set before access$6700, access$7200 and showDialog run.
      Radio190686.access$6700(this.radio);
      this.radio.showingTrackInfo = true;
      Radio190686.access$7200(this.radio);
      this.radio.showDialog(2);
   }
}
