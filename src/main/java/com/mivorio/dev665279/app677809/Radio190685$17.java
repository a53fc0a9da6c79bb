package com.mivorio.dev665279.app677809;

final class Radio190685$17
  implements Runnable
{
  final Radio190685 outer;
  final AudioItem item;

  Radio190685$17(Radio190685 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  /**
   * Shows the track info dialog using only the item's title and description, with every other
   * field set to empty.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Radio190685.access$6900(outer);
    Radio190685.access$7200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio190685.access$6700(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
