/*
 * Shows dialog 2 for one AudioItem with only its title and description, all other track-info
 * fields blank.
 */
package com.BelvoBex;

// 'anonymous class' implementing Runnable
final class Audio236281$18 implements Runnable {
	final Audio236281 activity;
	final AudioItem item;
	Audio236281$18(Audio236281 activity,AudioItem item) { this.activity = activity; this.item = item; }
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio236281.hideTrackInfoViews(activity); Audio236281.refreshTrackInfoViews(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after the fields are set, so the views are prepared from the new values.
		Audio236281.prepareTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
