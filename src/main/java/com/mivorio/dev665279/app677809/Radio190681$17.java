/*
 * Shows the owner's track-info dialog from the AudioItem alone: it clears dialog 3 and the timeout
 * timer, takes the title and description from the item and blanks every other track field, then
 * builds and shows dialog 2.
 */
package com.mivorio.dev665279.app677809;

final class FallbackTrackInfoRunnable implements Runnable {
    final Radio190681 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Radio190681 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTimeoutTimer();
        owner.updateTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.initTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
