package com.BelvoBex;

/**
 * Shows the item's own title and description in dialog 2, with the looked-up fields blank.
 */
final class Audio238010TrackInfoFallbackTask implements Runnable {
	private final Audio238010 activity;
	private final AudioItem item;
	
	Audio238010TrackInfoFallbackTask(Audio238010 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Remove the dialog asking to wait
		activity.removeDialog(3);
		
		// Fall back to showing the description
		activity.resetTrackInfo();
		
		// Prepare the dialog
		activity.prepareTrackInfoDialog();

		// Display the description
		activity.trackInfoTitle = item.title;
		// Fields with nothing to show get blank strings, never null.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Bind track info
		activity.bindTrackInfo();

		// Show the description
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
