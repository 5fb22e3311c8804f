package com.BelvoBex;

import com.BelvoBex.StreamInfoTask2.Listener;

/**
 * Routes a stream-info result back to the owner for the item it was created for.
 */
final class TrackDownloadListener implements Listener
{
	final Audio238196 owner;

	final AudioItem item;

	TrackDownloadListener(Audio238196 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result)
	{
		owner.onTrackDownloaded(item, result);
	}

	@Override
	public final void onFailure(String err, int failure)
	{
		// only these two failure codes keep the returned text
		if ((failure == -3)
				|| (failure == -1)) {
			owner.lastBadHtml = err;
		}
	}
}
