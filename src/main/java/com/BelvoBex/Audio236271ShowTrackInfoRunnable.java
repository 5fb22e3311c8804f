/*
 * Shows track info from the item alone: it clears the owner's pending request, sets the title and
 * description from the item, blanks artist, album, year and Shoutcast, resets the scroll position,
 * then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236271ShowTrackInfoRunnable implements Runnable {
	final Audio236271 owner;
	final AudioItem item;

	Audio236271ShowTrackInfoRunnable(final Audio236271 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

        owner.showDialog(2);
	}
}
