package com.BelvoBex;

/**
 * Shows the track info dialog for an item, filling blank artist, album and year when no info was
 * found.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio237027 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio237027 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown so both are not on screen
		// at once.
		this.activity.removeDialog(3);
		Audio237027.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast field is always blank here, since this path handles track info rather than
		// stream info.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio237027.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio237027.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
