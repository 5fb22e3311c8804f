/*
 * Listener for one item that passes fetched stream info to the owner's showTrackInfo.
 */
package com.BelvoBex;

final class Audio235709$16 implements StreamInfoTask2.Listener {

    Audio235709$16(Audio235709 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio235709 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the string in lastBadHtml; any other code is ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
