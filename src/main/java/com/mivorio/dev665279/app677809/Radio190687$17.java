/*
 * Fallback used when track info cannot be fetched: it dismisses dialog 3 and shows dialog 2 with
 * only the item's title and description, with every other track info field set to empty.
 */
package com.mivorio.dev665279.app677809;

// Track info runnable when unable to get info
final class Radio190687$17 implements Runnable
{
	final Radio190687 radio;
	final AudioItem item;

	Radio190687$17(Radio190687 radio, AudioItem item)
    {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run()
    {
		radio.removeDialog(3);
		radio.finishPreparing();
		// Unlike the loaded-info listener, this refreshes the button states before the fields are
		// set and before showingTrackInfo becomes true.
		radio.setLookupTrackInfoButtonStates();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.prepareGoogleTextStuff();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
