package com.BelvoBex;

final class Audio238425$18 implements Runnable {
	final Audio238425 owner;
	final
	AudioItem item;

	Audio238425$18(Audio238425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows dialog 2 with only the item's title and description.
		owner.removeDialog(3);
		Audio238425.resetTrackInfo(owner);
		// Here the dialog is prepared before fields are filled, while in $17 it comes after.
		Audio238425.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio238425.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
