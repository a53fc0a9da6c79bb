/*
 * Passes a download's status and result back to the Radio190692 activity, which then shows track
 * info for the given item.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190692_HtmlDownloadListener implements Downloader.DownloadListener {
	final Radio190692 activity;
	final AudioItem item;

	Radio190692_HtmlDownloadListener(Radio190692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only codes -3 and -1 store the HTML; any other code leaves lastFetchedHtml as it was.
		if (code == -3 || code == -1) {
			activity.lastFetchedHtml = html;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

}
