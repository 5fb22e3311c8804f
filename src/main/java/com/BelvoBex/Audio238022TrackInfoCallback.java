/*
 * Fills the track fields of Audio238022 from the item and a TrackInfo, using empty artist, album
 * and genre when the info is null, then swaps dialog 3 for dialog 2.
 */
package com.BelvoBex;

final class Audio238022TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio238022 outer;
	Audio238022TrackInfoCallback(Audio238022 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.nowPlayingTitle();

		outer.trackTitle = item.title;

		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";

		outer.trackUrl = item.url;

		outer.nowPlayingStatus();
		outer.trackInfoAvailable = true;
		outer.positionTxt();

		outer.showDialog(2);
	}
}
