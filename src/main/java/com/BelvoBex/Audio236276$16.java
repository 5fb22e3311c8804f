/*
 * Listener that passes track info for its stored item to showTrackInfo and, only for request codes
 * -3 and -1, keeps the error text in lastBadHtml.
 */
package com.BelvoBex;

final class Audio236276$16 implements StreamInfoTask2.Listener
{
	final Audio236276 outer;
	final AudioItem item;


	Audio236276$16(Audio236276 audio, AudioItem item)
    {
		outer = audio;
		
		this.item = item;
    }


	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		outer.showTrackInfo(item, info);
	}


	@Override
	public final void onError(String badHtml, int requestCode)
	{
		if ((requestCode == -3) || (requestCode == -1)) { outer.lastBadHtml = badHtml; }
	}
}
