/*
 * Runnable that shows an AudioItem as track info. It closes dialog 3, clears pending messages and
 * fills the activity's fields from the item with artist, album, year and shoutcast left empty. It
 * then refreshes the text and shows dialog 2.
 */
package com.BelvoBex;

final class Audio237016$ShowTrackInfoTask
		implements Runnable
{
	final Audio237016 activity;
	final AudioItem item;

	Audio237016$ShowTrackInfoTask(Audio237016 parActivity, AudioItem parItem)
	{
		super();

		activity = parActivity;
		item = parItem;
	}

	//Runnable method
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.removeUserMessages();

		activity.removeMessagesDelayed();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfoText();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
