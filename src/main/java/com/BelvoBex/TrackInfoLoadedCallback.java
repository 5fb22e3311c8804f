package com.BelvoBex;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio236274 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
		activity.removeDialog(3);
		Audio236274.access$5300(activity);
		
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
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
		
		Audio236274.access$5100(activity);
		// Set before showDialog so the dialog sees that track info is being shown.
		activity.showingTrackInfo = true;
		
		Audio236274.access$5500(activity);
		activity.showDialog(2);
	}
}
