/*
 * Fills the activity's track info fields from a metadata lookup for one item, then swaps the
 * waiting dialog for the track info dialog.
 */
package com.BelvoBex;

final class Audio238010TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio238010 activity;
	private final AudioItem item;
	
	Audio238010TrackInfoLoadedCallback(Audio238010 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Remove the dialog asking to wait
		activity.removeDialog(3);
		
		// Drops the activity's reference to the finished lookup task.
		activity.metadataTask = null;
		
		activity.trackInfoTitle = item.title;
		
		// There is track info
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			// There is no track info
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// This callback never fills the shoutcast field, so it is cleared each time.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Resets scrolling so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.pendingItem = null;

		// Display the track info
		activity.showDialog(2);
	}
}
