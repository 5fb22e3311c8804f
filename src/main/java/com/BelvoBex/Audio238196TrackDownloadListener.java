/*
 * Listener bound to one item: a track-info result is passed with that item to
 * owner.showStreamInfo, while errors only touch owner.lastBadHtml and show nothing.
 */
package com.BelvoBex;

import com.BelvoBex.StreamInfoTask2.Listener;

final class Audio238196TrackDownloadListener implements Listener
{
	final Audio238196 owner;

	final AudioItem item;

	Audio238196TrackDownloadListener(Audio238196 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result)
	{
		owner.showStreamInfo(item, result);
	}

	@Override
	public final void onError(String err, int failure)
	{
		// only these two failure codes keep the returned text
		if ((failure == -3)
				|| (failure == -1)) {
			owner.lastBadHtml = err;
		}
	}
}
