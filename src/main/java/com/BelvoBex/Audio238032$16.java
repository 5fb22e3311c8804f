package com.BelvoBex;

final class Audio238032$16 implements DownloadCallbacks.DownloadListener {

	final Audio238032 this$0;
	final AudioItem val$item;
	
    Audio238032$16(Audio238032 audio238032, AudioItem audioitem)
    {
        this$0 = audio238032;
        val$item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
    	this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Keep the response text for these result codes.
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
