/*
 * A download listener for one AudioItem: it keeps the response body of certain failed sources on
 * the owning Radio190693 and passes a loaded result to its showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class TrackResultListener implements Downloader.DownloadListener {

	final Radio190693 radio;
	final AudioItem item;
	
	TrackResultListener(Radio190693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onSourceError(String body, int result) {
		// Only codes -3 and -1 keep the body; any other code is ignored.
		if(result == -3 || result == -1) {
			radio.lastBadHtml = body;
		}		
	}

	@Override
	public final void onTrackLoaded(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

}
