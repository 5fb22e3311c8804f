/*
 * Callback that closes the waiting dialog and fills Audio237029's track-info fields from the item
 * and the TrackInfo result, then shows dialog 2.
 */
package com.BelvoBex;

final class Audio237029TrackInfoCallback implements TrackInfoCallback
{
	// Fields.
	final Audio237029 audio;
	final AudioItem item;

	// Constructor.
	Audio237029TrackInfoCallback(Audio237029 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Hide the 'waiting for track info' dialog.
		this.audio.removeDialog(3);

		this.audio.trackInfoTask = null;

		// Show the track-info dialog.
		this.audio.trackInfoTitle = this.item.title;
		// With null info the dialog still opens, showing the item's title and description and
		// leaving artist, album and year empty.
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else
		{
			this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";

		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;

		this.audio.trackInfoItem = null;
		this.audio.showDialog(2);
	}
}
