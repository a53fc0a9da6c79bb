/*
 * Receives the tag lookup result for one item, clears the pending task and item on the outer
 * object, then fills the track info fields and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665279.app677809;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TagInfoListener
  implements TrackInfoListener
{
  final Radio190685 outer;
  final AudioItem item;

  TagInfoListener(Radio190685 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty, while title and description still come
    // from the item.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
