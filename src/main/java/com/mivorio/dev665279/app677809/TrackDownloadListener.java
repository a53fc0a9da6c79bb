/*
 * Passes a download's result for one audio item to the radio activity. The URL reported with
 * status -3 or -1 becomes the radio's last bad URL, and any other status is ignored.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class TrackDownloadListener implements Downloader.DownloadListener {

    final Radio190678 radio;
    final AudioItem item;

    TrackDownloadListener(Radio190678 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String badUrl, int requestStatus) {
        if (requestStatus == -3 || requestStatus == -1) {
            radio.lastBadUrl = badUrl;
        }
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        radio.onDownloadResult(item, result);
    }
}
