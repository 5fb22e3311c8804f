package com.BelvoBex;

/**
 * Opens the track-info dialog using only the item's own title and description, with artist, album
 * and year left blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio237023 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio237023 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
		// 3: "getting track info" dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.hideChanging();
		// Hidden then shown again to restart the changing indicator.
		audio.showChanging();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.getTrackInfoCover();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
