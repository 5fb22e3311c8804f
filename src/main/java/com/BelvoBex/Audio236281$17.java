/*
 * Takes track info for one AudioItem and fills the activity's track-info fields from it, or blanks
 * them when it is null. It then swaps dialog 3 for dialog 2, with scroll reset.
 */
package com.BelvoBex;

// 'anonymous class' implementing TrackInfoCallback
final class Audio236281$17 implements TrackInfoCallback {
	final Audio236281 activity;
	final AudioItem item;

	Audio236281$17(Audio236281 activity,AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		// Clearing currentTask and pendingItem marks this request as finished.
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the item's title and description.
		if ( ti !=  null ) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
	
	
}
