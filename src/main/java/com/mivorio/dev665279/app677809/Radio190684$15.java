/*
 * Download callback bound to one AudioItem; it passes each finished download to the radio together
 * with that item, and keeps the HTML it gets on state changes -3 and -1.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190684$15 implements Downloader.DownloadListener {

	final AudioItem item;
	final Radio190684 radio;

	Radio190684$15(Radio190684 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult download)
    {
    	radio.downloadListener(item, download);
    }

    @Override
    public final void onStateChanged(String sHtml, int iState)
    {
        // Other states leave lastBadHtml as it was, so it holds the HTML from the latest -3 or -1
        // state.
        if(iState == -3 || iState == -1)
            radio.lastBadHtml = sHtml;
    }
}
