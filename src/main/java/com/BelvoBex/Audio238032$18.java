/*
 * Shows the track info dialog without a lookup result. It closes dialog 3, clears pending state,
 * blanks the artist, album, year and shoutcast fields, fills the title and description from the
 * item, resets scrolling and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238032$18  implements Runnable {

	final Audio238032 this$0;
	final AudioItem val$item;
	
    Audio238032$18(Audio238032 audio238032, AudioItem audioitem)
    {
        this$0 = audio238032;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
