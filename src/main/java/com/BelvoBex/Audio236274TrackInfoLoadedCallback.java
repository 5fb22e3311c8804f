/*
 * Fills the activity's track-info fields from a looked-up TrackInfo and the item, then swaps
 * dialog 3 for dialog 2.
 */
package com.BelvoBex;

final class Audio236274TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio236274 activity;
	final AudioItem item;
	
	Audio236274TrackInfoLoadedCallback(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's title and description.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";					
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Scroll resets to the top so each new track's info starts unscrolled.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
