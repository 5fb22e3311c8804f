/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.BelvoBex;

final class Audio236274EmptyTrackInfoRunnable implements Runnable {
	final Audio236274 activity;
	final AudioItem item;
	
	Audio236274EmptyTrackInfoRunnable(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		// Clearing both references ends the pending lookup before the info dialog opens.
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);	
	}
}
