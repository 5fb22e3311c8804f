/*
 * Handles arriving track info: it closes the progress dialog, clears the owner's pending task,
 * fills the owner's track-info fields from the item and the result, then opens the track-info
 * dialog.
 */
package com.BelvoBex;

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
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio237021.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result shows blank artist, album and year rather than earlier values.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(Audio237021.DIALOG_SHOW_TRACK_INFO);
	}


}
