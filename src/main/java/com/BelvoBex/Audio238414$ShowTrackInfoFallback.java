/*
 * A Runnable that swaps dialog 3 for dialog 2, showing only the item's title and description, with
 * artist, album, year and shoutcast fields cleared.
 */
package com.BelvoBex;

final class Audio238414$ShowTrackInfoFallback implements Runnable {
	final Audio238414 owner;
	final AudioItem item;

	Audio238414$ShowTrackInfoFallback(Audio238414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Fields are assigned first so the refreshed views show them.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
