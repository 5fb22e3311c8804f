/*
 * Shows the track dialog for an item with no fetched details: artist, album, genre and comment are
 * cleared, title and URL come from the item, and dialog 3 is swapped for dialog 2.
 */
package com.BelvoBex;

final class Audio238022TrackInfoShowRunnable implements Runnable {
	final AudioItem item;
	final Audio238022 outer;
	Audio238022TrackInfoShowRunnable(Audio238022 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.nowPlayingTitle();
		outer.positionTxt();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.nowPlayingStatus();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
