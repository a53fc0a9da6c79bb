/*
 * Download listener that passes the download result for an item to the Radio190687 screen, and it
 * records the URL of a failed download in lastBadHtml when the error code is -1 or -3.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

// Download listener for getting track info
final class Radio190687$15 implements Downloader.DownloadListener
{
	final Radio190687 radio;
	final AudioItem item;

	Radio190687$15(Radio190687 radio, AudioItem item)
    {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onDownloaded(DownloadResult result)
    {
		radio.showTrackInfo(item, result);
	}

    @Override
    public final void onError(String url, int error)
    {
        // Any other error code is ignored and leaves lastBadHtml as it was.
        if(error == -3 || error == -1)
        {
            radio.lastBadHtml = url;
        }
    }
}
