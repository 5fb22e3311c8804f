/*
 * Passes StreamInfoTask2 results to Audio237029.showTrackInfo for this item, and keeps the raw
 * input string in lastBadHtml when onError gets code -3 or -1.
 */
package com.BelvoBex;

final class Audio237029TrackInfoListener implements StreamInfoTask2.Listener
{
	// Fields.
	final Audio237029 audio;
	final AudioItem item;

	// Constructor.
	Audio237029TrackInfoListener(Audio237029 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String inputString, int which)
	{
		if (which == -3 || which == -1)
		{
			this.audio.lastBadHtml = inputString;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result)
	{
		this.audio.showTrackInfo(this.item, result);
	}
}
