/*
 * Shows track details for an item using only its title and description, blanks the other fields,
 * resets the scroll position and replaces dialog 3 with dialog 2 on the outer object.
 */
package com.mivorio.dev665279.app677809;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio190685 outer;
  final AudioItem item;

  TrackInfoErrorRunnable(Radio190685 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
