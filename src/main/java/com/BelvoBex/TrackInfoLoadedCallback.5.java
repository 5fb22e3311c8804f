package com.BelvoBex;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio238196 owner;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio238196 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the info fields from the item and, when available, the lookup result, then replaces
	 * dialog 3 with dialog 2.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.finishGettingTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
