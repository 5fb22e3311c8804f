/*
 * Removes dialog 3, prepares and refreshes the track-info dialog state, fills in the item's title
 * and description with the other fields blank, and then shows dialog 2.
 */
package com.BelvoBex;

final class ShowTrackInfoTask implements Runnable {
	final Audio238087 owner;
	final AudioItem item;

	ShowTrackInfoTask (Audio238087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog (3);
		owner.prepareTrackInfoDialog ();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields ();
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
