/*
 * Download listener bound to one Radio190696 and one AudioItem: status codes -3 or -1 store the
 * text as lastBadHtml, and finished downloads go to Radio190696.access$4800.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190696$15 implements Downloader.DownloadListener {
	final Radio190696 owner;
	final AudioItem audioItem;

	Radio190696$15(Radio190696 radio, AudioItem item) {
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onStatus(String s, int i) {
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult) {
		Radio190696.access$4800(owner, audioItem, downloadresult);
	}
}
