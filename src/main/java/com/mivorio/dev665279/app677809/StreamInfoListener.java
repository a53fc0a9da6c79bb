/*
 * Download callback bound to one audio item: it keeps the HTML of certain statuses on the outer
 * object and passes the final result to that object's showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class StreamInfoListener
  implements Downloader.DownloadListener
{
  final Radio190685 outer;
  final AudioItem item;

  StreamInfoListener(Radio190685 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onStatus(String html, int code)
  {
    // Only statuses -3 and -1 record the HTML; other codes are ignored.
    if ((code == -3) || (code == -1))
    {
      outer.lastBadHtml = html;
    }
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    outer.showTrackInfo(item, result);
  }
}
