/*
 * Fills the track info fields of Audio237025 from a TrackInfo result for one item and shows dialog
 * 2, after first removing dialog 3 and clearing infoTask and pendingItem.
 */
package com.BelvoBex;

final class Audio237025TrackInfoCallback implements TrackInfoCallback {
	final Audio237025 audio;
	final AudioItem item;

	Audio237025TrackInfoCallback(final Audio237025 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
