/*
 * Fills the activity's track-info fields from the result and the item, clears the pending task and
 * item, then replaces dialog 3 with dialog 2.
 */
package com.BelvoBex;

final class Audio237014$17 implements TrackInfoCallback {
	final Audio237014 activity;
	final AudioItem item;

	Audio237014$17(Audio237014 audio237014, AudioItem audioItem) {
		activity = audio237014;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of keeping values from an
		// earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) so the dialog shows the values just filled in.
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
