package com.BelvoBex;

/**
 * Fills the track info fields from the result and reopens the info dialog.
 */
final class Audio237025TrackInfoCallback implements TrackInfoCallback {
	final Audio237025 audio;
	final AudioItem item;

	Audio237025TrackInfoCallback(final Audio237025 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo info) {
		// Dialog 3 is closed before dialog 2 opens with the new data.
		audio.removeDialog(3);
		Audio237025.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio237025.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio237025.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
