package com.BelvoBex;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Audio238087 owner;
	final AudioItem item;

	TrackInfoResultCallback (Audio238087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2 showing the fetched details. A null result leaves artist,
	 * album and year empty rather than null.
	 */
	@Override
	public final void onTrackInfoReady (TrackInfo trackInfo) {
		owner.removeDialog (3);
		owner.prepareTrackInfoDialog ();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on every call so a value from an earlier track is not shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields ();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog (2);
	}
}
