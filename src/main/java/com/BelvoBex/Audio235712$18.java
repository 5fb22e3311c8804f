/*
 * Runnable that shows the track-info dialog for one item without fetched info, keeping only its
 * title and description. It disables the control buttons and updates the dialog before the fields
 * are set, and builds the message after.
 */
package com.BelvoBex;

final class Audio235712$18 implements Runnable {

    Audio235712$18(Audio235712 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio235712 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(Audio235712.DialogIds.GETTING_TRACK_INFO);
        owner.disableControlButtons();
        owner.updateTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio235712.DialogIds.TRACK_INFO);
    }
}
