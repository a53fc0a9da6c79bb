/*
 * Download callback bound to a Radio190688 and one AudioItem: a result goes to showTrackInfo, and
 * an error with status code -3 or -1 keeps the returned html in lastBadHtml; other codes are
 * ignored.
 */
package com.mivorio.dev665279.app677809;

import unnamed.Downloader;
import unnamed.DownloadResult;

final class Radio190688$15 implements Downloader.DownloadListener {
    private final Radio190688 radio;
    private final AudioItem item;

    Radio190688$15(Radio190688 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        if(statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        radio.showTrackInfo(item, downloadResult);
    }
}
