package com.BelvoBex;

/**
 * Shows the track info dialog with only the item's own title and description, for when no track
 * info is available.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audio236274 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void run() {
		activity.removeDialog(3);
		Audio236274.access$5300(activity);
		Audio236274.access$5500(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio236274.access$5100(activity);
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);	
	}
}
