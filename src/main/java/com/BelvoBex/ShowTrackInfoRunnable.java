package com.BelvoBex;

/**
 * Shows the track-info dialog using only the item's own title and description, with every
 * looked-up field left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio236271 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio236271 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first so the two dialogs never show together.
		owner.removeDialog(3);
		owner.resetTrackInfoValues();
		owner.resetPendingDialogOnPause();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.saveTrackInfoPreferences();
		owner.showingTrackInfo = true;

        owner.showDialog(2);
	}
}
