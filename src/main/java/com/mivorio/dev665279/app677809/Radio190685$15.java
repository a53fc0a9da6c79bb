package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190685$15
  implements Downloader.DownloadListener
{
  final Radio190685 outer;
  final AudioItem item;

  Radio190685$15(Radio190685 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  /**
   * HTML is kept only for error codes -3 and -1; other codes are ignored.
   */
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
    {
      outer.lastBadHtml = html;
    }
  }

  @Override
  public final void onComplete(DownloadResult result)
  {
    // Passes the item together with its download result to the outer activity.
    Radio190685.access$4800(outer, item, result);
  }
}
