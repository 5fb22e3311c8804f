/*
 * Closes dialog 3, then resets and prepares the track-info views. It shows dialog 2 with only the
 * item's title and description filled in.
 */
package com.BelvoBex;

final class Audio237014$18 implements Runnable {
	final Audio237014 activity;
	final AudioItem item;

	Audio237014$18(Audio237014 audio237014, AudioItem audioItem) {
		activity = audio237014;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The views are refreshed after the fields are assigned, so the dialog shows these values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
