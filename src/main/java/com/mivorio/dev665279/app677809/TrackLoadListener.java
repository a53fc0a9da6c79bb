/*
 * Receives download callbacks for an item: it keeps the response text on the radio for two status
 * codes, and passes the final result with the item to showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class TrackLoadListener implements Downloader.DownloadListener {
    final Radio190682 radio;
    final AudioItem item;

    TrackLoadListener(Radio190682 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        // keep the response text for these failure codes
        if (statusCode == -3 || statusCode == -1) {
            // Any other code leaves lastBadHtml unchanged.
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        radio.showTrackInfo(item, result);
    }
}
