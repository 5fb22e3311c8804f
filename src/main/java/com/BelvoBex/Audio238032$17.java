/*
 * Handles a track info result for one item. It closes dialog 3 and clears the pending task and
 * item. It fills the trackInfo fields from the result, or with empty strings when the result is
 * null, and takes the title and description from the item. It then resets scrolling and shows
 * dialog 2.
 */
package com.BelvoBex;

final class Audio238032$17 implements TrackInfoCallback {

	final Audio238032 this$0;
	final AudioItem val$item;
	
    Audio238032$17(Audio238032 audio238032, AudioItem audioitem)
    {
        this$0 = audio238032;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

}
