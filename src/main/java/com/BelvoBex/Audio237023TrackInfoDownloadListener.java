/*
 * Passes a successful result, together with the item, to audio.showTrackInfo. For error codes -3
 * and -1 it keeps the returned HTML in audio.lastBadHtml, and it ignores other codes.
 */
package com.BelvoBex;

final class Audio237023TrackInfoDownloadListener implements StreamInfoTask2.Listener
{
	final Audio237023 audio;
	final AudioItem item;

	Audio237023TrackInfoDownloadListener(Audio237023 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String badHtml, int errCode)
	{
		if(errCode == -3 || errCode == -1)
				audio.lastBadHtml = badHtml;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}
};
