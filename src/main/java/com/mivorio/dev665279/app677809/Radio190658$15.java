package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190658$15 implements Downloader.DownloadListener {
	
	final Radio190658 radio;
	final AudioItem item;

	Radio190658$15(Radio190658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only response codes -3 and -1 keep the html; other codes leave lastBadHtml as it was.
		if(responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onComplete(DownloadResult result) {
		// Every finished download is passed on, whatever the response code was.
		radio.showTrackInfo(item, result);
	}

}
