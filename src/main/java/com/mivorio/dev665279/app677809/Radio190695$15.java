/*
 * Download listener bound to one activity and one audio item. Status codes -3 and -1 record the
 * URL as the activity's last failed URL, and the finished result goes to showTrackInfo.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190695$15 implements Downloader.DownloadListener {

    private final AudioItem item;
    private final Radio190695 radio;

    Radio190695$15(Radio190695 activity, AudioItem i) {
        radio = activity;
        item = i;
    }

    @Override
    public final void onStatus(String url, int status) {
        if (status == -3
                || status == -1) {
            radio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(DownloadResult dr) {
        Radio190695.showTrackInfo(radio, item, dr);
    }
}
