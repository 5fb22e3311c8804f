/*
 * Callback for one item that closes the getting-info dialog, clears the info task and pending
 * item, and fills the owner's track-info fields before showing the track-info dialog with its
 * scroll reset.
 */
package com.BelvoBex;

final class Audio235712$17 implements TrackInfoCallback {

    Audio235712$17(Audio235712 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio235712 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio235712.DialogIds.GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // empty artist, album and year.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio235712.DialogIds.TRACK_INFO);
    }
}
