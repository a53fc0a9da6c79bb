/*
 * Passes a finished download for an audio item to the activity's track info display, and records
 * on the activity the URL of a failed download with code -3 or -1.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class RadioDownloadListener implements Downloader.DownloadListener {
	final Radio190677 activity;
	final AudioItem item;
	RadioDownloadListener(Radio190677 r, AudioItem i) {
		this.activity = r;
		this.item = i;
	}
	@Override
	public final void onError(String url, int errCode) {
		if (errCode == -3 || errCode == -1)
			activity.lastBadUrl = url;
	}
	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
}
