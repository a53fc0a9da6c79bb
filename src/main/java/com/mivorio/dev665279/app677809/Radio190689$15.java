/*
 * A download listener tied to one Radio190689 and AudioItem: it keeps the content of status codes
 * -3 and -1 in radio.lastBadHtml, and passes the item and the final result back to the radio
 * through access$4800.
 */
package com.mivorio.dev665279.app677809;

import unnamed.Downloader;
import unnamed.DownloadResult;

final class Radio190689$15 implements Downloader.DownloadListener {
    final Radio190689 radio;
    final AudioItem item;

    Radio190689$15(Radio190689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String content, int code) {
        // All other codes are ignored, and a later matching status overwrites the stored content.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = content;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        Radio190689.access$4800(this.radio, this.item, result);
    }
}
