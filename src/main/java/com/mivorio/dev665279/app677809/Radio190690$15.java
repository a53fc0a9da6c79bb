/*
 * Download callback tied to one Radio190690 and one AudioItem. It records in lastBadHtml the path
 * of any status with code -3 or -1, and passes a finished download, together with the item, to
 * Radio190690.access$4800.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190690$15 implements Downloader.DownloadListener {
    final Radio190690 this$0;
    final AudioItem val$item;
    
    Radio190690$15(Radio190690 radio190690, AudioItem item) {
        super();
        this$0 = radio190690;
        val$item = item;
    }
    
    @Override
    public final void onStatus(String path, int code) {
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = path;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Radio190690.access$4800(this$0, val$item, result);
    }
}
