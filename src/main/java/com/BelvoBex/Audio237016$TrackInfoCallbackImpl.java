/*
 * TrackInfoCallback that, when info arrives, closes dialog 3, clears the activity's pending task
 * and item, fills the trackInfo fields from the item and the result, resets the scroll to 0 and
 * shows dialog 2.
 */
package com.BelvoBex;

final class Audio237016$TrackInfoCallbackImpl
		implements TrackInfoCallback
{
	final Audio237016 activity;
	final AudioItem item;

	Audio237016$TrackInfoCallbackImpl(Audio237016 parActivity, AudioItem parItem)
	{
		super();

		activity = parActivity;
		item = parItem;
	}

	//TrackInfoCallback methods
	@Override
	public final void onTrackInfo(TrackInfo parInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;

		// With null info, artist, album and year stay empty, but title and description still come
		// from the item.
		if (parInfo == null)
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		else
		{
			activity.trackInfoArtist = parInfo.artist;
			activity.trackInfoAlbum = parInfo.album;
			activity.trackInfoYear = parInfo.year;
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
