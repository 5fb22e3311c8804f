/*
 * Runnable that closes the waiting dialog and shows dialog 2 with only the item's title and
 * description, setting artist, album, year and shoutcast to empty strings.
 */
package com.BelvoBex;

final class AudioTrackInfoFallbackTask implements Runnable
{
	// Fields.
	final Audio237029 audio;
	final AudioItem item;

	// Constructor.
	AudioTrackInfoFallbackTask(Audio237029 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Hide the 'retrieving track info' dialog.
		this.audio.removeDialog(3);

		// Show a fallback track-info dialog.
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		final String empty = "";
		this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = empty;
		this.audio.trackInfoShoutcast = empty;
		this.audio.trackInfoDescription = this.item.description;
		// Reset to 0, as in Audio237029TrackInfoCallback, so that the dialog opens at the top.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
