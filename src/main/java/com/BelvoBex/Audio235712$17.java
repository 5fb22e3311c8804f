package com.BelvoBex;

/**
 * Fills the owner's track info fields for one item and shows dialog 2 after dismissing dialog 3.
 */
final class Audio235712$17 implements TrackInfoCallback {

    Audio235712$17(Audio235712 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio235712 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.disableControlButtons();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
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
        // The message must be built from the fields set above before the dialog is updated and
        // shown.
        owner.buildTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
