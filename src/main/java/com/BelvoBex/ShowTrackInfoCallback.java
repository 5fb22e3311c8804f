/*
 * Closes dialog 3, fills the audio's track-info fields from the item and the given TrackInfo,
 * clears the pending task and item, and opens dialog 2 scrolled to the top.
 */
package com.BelvoBex;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Audio237023 audio;
	final AudioItem item;

	ShowTrackInfoCallback(Audio237023 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// 3: "getting track info" dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank, so the dialog still opens with the
		// item's title and description.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
};
