package com.BelvoBex;

/**
 * Fills the activity's track fields for the item once its info arrives, then shows dialog 2 in
 * place of dialog 3.
 */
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
	public final void onTrackInfoLoaded(TrackInfo parInfo)
	{
		activity.removeDialog(3);
		activity.removeUserMessages();

		activity.trackTitle = item.title;

		// A null result still shows the dialog, with only the item's title and description and the
		// other fields blank.
		if (parInfo == null)
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		else
		{
			activity.trackArtist = parInfo.artist;
			activity.trackAlbum = parInfo.album;
			activity.trackYear = parInfo.year;
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfoText();

		activity.showingTrackInfo = true;

		activity.removeMessagesDelayed();
		activity.showDialog(2);
	}
}
