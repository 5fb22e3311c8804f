/*
 * Shows track info for one item without fetching anything: the owner's fields get the item's title
 * and description, artist, album, year and shoutcast are blanked, then dialog 3 is removed and
 * dialog 2 shown.
 */
package com.BelvoBex;

final class Audio238196ShowTrackInfoRunnable implements Runnable
{
	final Audio238196 owner;

	final AudioItem item;

	Audio238196ShowTrackInfoRunnable(Audio238196 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishGettingTrackInfo();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after every field above has been assigned, so it sees the new values.
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
