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
		owner.pendingTask = null;
		// Here the pending item is cleared before the fields are filled, while in $17 it comes after.
		owner.pendingItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
