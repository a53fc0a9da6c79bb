/*
 * Download callback for one AudioItem: keeps the HTML of some responses on the radio and hands the
 * finished download to processShowInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190679$15 implements Downloader.DownloadListener {
	final Radio190679 radio;
	final AudioItem item;

	Radio190679$15(Radio190679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int expectedResponseCode) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other code leaves its earlier value.
		if (expectedResponseCode == -3 || expectedResponseCode == -1)
			radio.lastBadHtml = html;
	}
	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		radio.processShowInfo(item, downloadResult);
	}
}
