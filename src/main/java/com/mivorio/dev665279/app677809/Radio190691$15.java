/*
 * Download listener tied to one audio item. It stores the message on the activity only for codes
 * -3 and -1, and hands the final result with that item to the activity's showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190691$15 implements Downloader.DownloadListener {
    final Radio190691 radio;
    final AudioItem item;

    Radio190691$15(Radio190691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMessage(String message, int code) {
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = message;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.radio.showTrackInfo(this.item, result);
    }
}
