/*
 * Listens to a StreamInfoTask2 run for one item. Track info is passed with that item to
 * showTrackInfo() on the outer Audio238032. For an error, the text is kept in lastBadHtml only
 * when the code is -3 or -1, and other codes are ignored.
 */
package com.BelvoBex;

final class Audio238032$16 implements StreamInfoTask2.Listener {

	final Audio238032 this$0;
	final AudioItem val$item;
	
    Audio238032$16(Audio238032 audio238032, AudioItem audioitem)
    {
        this$0 = audio238032;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
    	this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response text for these result codes.
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
