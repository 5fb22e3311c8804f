package com.BelvoBex;

/**
 * Passes stream results from StreamInfoTask2 back to the activity for one audio item.
 */
final class Audio237016$TrackInfoListener
		implements StreamInfoTask2.Listener
{
	final Audio237016 activity;
	final AudioItem item;

	Audio237016$TrackInfoListener(Audio237016 parActivity, AudioItem parItem)
	{
		super();

		activity = parActivity;
		item = parItem;
	}

	//StreamInfoTask2.Listener methods
	@Override
	public final void onTrackInfo(TrackInfo2 parTrackInfo)
	{
		final Audio237016 audio237016 = activity;

		audio237016.showTrackInfo(item, parTrackInfo);
	}

	@Override
	public final void onError(String parMsg, int parWhatWasDone)
	{
		//for these result codes the message is kept as the last error
		if ((parWhatWasDone == -3) || (parWhatWasDone == -1))
			activity.lastBadHtml = parMsg;
	}
}
