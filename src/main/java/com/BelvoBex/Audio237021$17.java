package com.BelvoBex;

/**
 * Fills the owner's info fields from the loaded track info and then shows dialog 2.
 */
final class Audio237021$17
	implements TrackInfoCallback
{

	final Audio237021 owner;
	final AudioItem item;

	Audio237021$17(Audio237021 oclass, AudioItem audioitem)
	{
		owner = oclass;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio237021.access$5300(owner);
		owner.infoTitle = item.title;
		// When no track info is returned, the fields are set to empty strings so the dialog shows
		// no values left from an earlier track.
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio237021.access$5100(owner);
		owner.trackInfoShown = true;
		Audio237021.access$5500(owner);
		owner.showDialog(2);
	}


}
