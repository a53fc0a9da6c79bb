/*
 * Handles the outcome of a track-info download for one AudioItem. A completed result goes to
 * showTrackInfo, and error text is stored on the activity only for codes -3 and -1.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Radio190694 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio190694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onError(String result, final int code) {
		// Any other error code is ignored, leaving lastBadHtml unchanged.
		if (code == -3 
				|| code == -1) {
			activity.lastBadHtml = result;
		}
	}
	@Override
	public final void onComplete(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
}
