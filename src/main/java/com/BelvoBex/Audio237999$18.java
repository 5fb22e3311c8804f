/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and
 * hiding earlier track info.
 */
package com.BelvoBex;

final class Audio237999$18 implements Runnable {
	final Audio237999 activity;
	final AudioItem item;

	Audio237999$18(Audio237999 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfo();
		activity.applyDialogThemes();
		activity.trackInfoTitle = item.title;
		// Clearing artist, album, year and shoutcast keeps an earlier item's values from showing.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoWrapped();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
