/*
 * Download listener bound to a Radio190680 instance and an AudioItem. Completion is forwarded with
 * both to Radio190680.access$4800, and a status of -3 or -1 stores the given html in lastBadHtml.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

final class Radio190680$15 implements Downloader.DownloadListener
{
	
	final Radio190680 this$0;
	final AudioItem val$item;

	Radio190680$15(Radio190680 radio, AudioItem audioitem)
	{
		this.this$0 = radio;
		this.val$item = audioitem;
	}

	@Override
	public final void onComplete(DownloadResult result)
	{
		Radio190680.access$4800(this.this$0, this.val$item, result);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if (status == -3 || status == -1)
		{
			this.this$0.lastBadHtml = html;
		}
	}
}
