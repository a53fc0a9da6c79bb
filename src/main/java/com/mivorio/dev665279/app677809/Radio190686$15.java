/*
 * Listens for the result of a download for one AudioItem. An error with code -3 or -1 stores its
 * text in the activity's lastBadHtml, and a finished download passes the item and result to
 * Radio190686.access$4800.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190686$15 implements Downloader.DownloadListener
{
   final Radio190686 radio;
   final AudioItem item;
   
   Radio190686$15(Radio190686 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String error, int errorCode)
   {
      if ((-3 == errorCode) || (-1 == errorCode))
      {
         this.radio.lastBadHtml = error;
      }
   }
   
   @Override
   public final void onComplete(final DownloadResult result)
   {
      Radio190686.access$4800(this.radio, this.item, result);
   }
}
