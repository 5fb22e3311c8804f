/*
 * Passes the results of a StreamInfoTask2 lookup back to the Audio236282 instance, pairing each
 * track info with the item this listener was built for.
 */
package com.BelvoBex;

final class Audio236282$16 implements StreamInfoTask2.Listener
{
	final Audio236282 outer;
    final AudioItem item;

    Audio236282$16(Audio236282 audio, AudioItem audioitem)
    {
    	outer = audio;
    	item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Keeps the text reported with the codes -3 and -1:
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
        }
    }

    
    
    @Override
    public final void onTrackInfo(TrackInfo2 result)
    {
        // The result is handed on here without any check.
        outer.showTrackInfo(item, result);
    }
}
