/*
 * Receives download callbacks for one audio item: text reported with status codes -3 or -1 is kept
 * on the Radio190775 activity, and the final result is passed on with the item to showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190775DownloadListener implements Downloader.DownloadListener {
    final Radio190775 radio;
    final AudioItem item;

    Radio190775DownloadListener(Radio190775 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        // keep the text reported with status codes -3 and -1
        if (i == -3 ||
            i == -1)
        {
        // Each matching status replaces the stored text, so only the latest one is kept.
        radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        radio.showTrackInfo(item, downloadresult);
    }
}
