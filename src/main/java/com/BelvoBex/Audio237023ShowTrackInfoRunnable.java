/*
 * When run, closes dialog 3 and opens dialog 2 for the item, showing only its title and
 * description. It clears artist, album, year and shoutcast, and drops the pending track-info task
 * and item.
 */
package com.BelvoBex;

final class Audio237023ShowTrackInfoRunnable implements Runnable
{
	final Audio237023 audio;
	final AudioItem item;

	Audio237023ShowTrackInfoRunnable(Audio237023 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
		// 3: "getting track info" dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Resetting the scroll position makes the dialog open at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
