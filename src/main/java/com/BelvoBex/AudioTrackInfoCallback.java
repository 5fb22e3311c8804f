package com.BelvoBex;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
	// Fields.
	final Audio237029 audio;
	final AudioItem item;

	// Constructor.
	AudioTrackInfoCallback(Audio237029 audio,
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

		Audio237029
				.access$5300(this.audio);

		// Show the track-info dialog.
		this.audio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else
		{
			// A null result still opens the dialog, with artist, album and year blank.
			this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";

		this.audio.trackInfoDescription = this.item.description;

		Audio237029
				.access$5100(this.audio);
		this.audio.showingTrackInfo = true;

		Audio237029
				.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
