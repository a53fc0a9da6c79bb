package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class DownloadTrackInfoListener implements Downloader.DownloadListener {
	
	final Radio190658 radio;
	final AudioItem item;

	DownloadTrackInfoListener(Radio190658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int responseCode) {
		// Only response codes -3 and -1 keep the url; other codes leave lastBadHtml as it was.
		if(responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		// Every finished download is passed on, whatever the response code was.
		radio.showTrackInfo(item, result);
	}

}
