/*
 * Shows track info from the AudioItem alone. It removes dialog 3, calls access$6900 and
 * access$7200, and sets title and description from the item with the other fields empty. It then
 * calls access$6700 and shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class Radio190680$17 implements Runnable
{

	final Radio190680 this$0;
	final AudioItem val$item;

	Radio190680$17(Radio190680 radio, AudioItem audioitem)
	{
		this.this$0 = radio;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Radio190680.access$6900(this.this$0);
		Radio190680.access$7200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio190680.access$6700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
