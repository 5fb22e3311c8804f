/*
 * Swaps the owner's dialog 3 for dialog 2 and fills the owner's track info fields from the item:
 * title and description are copied, while artist, album, year and shoutcast are set to empty
 * strings before the display is refreshed.
 */
package com.BelvoBex;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio238422ShowTrackInfoRunnable implements Runnable {
	final Audio238422 owner;
	final AudioItem item;

	Audio238422ShowTrackInfoRunnable(Audio238422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Audio238422.clearTrackInfoState(owner);
    	Audio238422.prepareTrackInfoDialog(owner);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Audio238422.updateTrackInfoDisplay(owner);
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
