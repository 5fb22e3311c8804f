/*
 * Runnable that shows dialog 2 for one item without any fetched info. It closes dialog 3, clears
 * the task and pending item, and keeps only the item's title and description, with every other
 * field empty.
 */
package com.BelvoBex;

final class Audio235709$18 implements Runnable {

    Audio235709$18(Audio235709 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio235709 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.runningTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
