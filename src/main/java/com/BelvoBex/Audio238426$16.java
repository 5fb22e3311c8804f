/*
 * Listener bound to one AudioItem: track info goes to showTrackInfo for that item, and errors with
 * code -3 or -1 store their message in lastBadHtml, while other codes are ignored.
 */
package com.BelvoBex;

final class Audio238426$16 implements StreamInfoTask2.Listener
{

	final AudioItem item;
	final Audio238426 this$0;

	 Audio238426$16(Audio238426 arg0, AudioItem audioitem)
	{
		this.this$0 = arg0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo1)
	{
		this.this$0.showTrackInfo(item, trackinfo1);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			this.this$0.lastBadHtml = s;
	}
}
