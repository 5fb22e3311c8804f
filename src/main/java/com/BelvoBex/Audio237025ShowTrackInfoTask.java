/*
 * Runnable that removes dialog 3, clears infoTask and pendingItem, and shows dialog 2 for an item
 * using only its title and description, with the artist, album, year and shoutcast fields blank.
 */
package com.BelvoBex;

final class Audio237025ShowTrackInfoTask implements Runnable {
	final Audio237025 audio;
	final AudioItem item;

	Audio237025ShowTrackInfoTask(final Audio237025 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
