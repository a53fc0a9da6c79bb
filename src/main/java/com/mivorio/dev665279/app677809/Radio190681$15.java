/*
 * Relays a track-info download for one AudioItem back to its Radio190681 owner: a completed result
 * goes to onTrackInfoDownloaded along with the item. On failure, only error codes -3 and -1 leave
 * the returned HTML in the owner's lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Radio190681 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio190681 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.onTrackInfoDownloaded(item, result);
    }

    @Override
    public final void onDownloadFailed(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
