/*
 * Shows the track-info dialog for an item with only its title and description: after closing
 * dialog 3 it resets and saves the latest track info, blanks the other fields, and opens dialog 2.
 */
package com.BelvoBex;

final class Audio236280$18 implements Runnable {

    final Audio236280 owner;
    final AudioItem audioItem;

    Audio236280$18(Audio236280 audio236280, AudioItem item) {
        this.owner = audio236280;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.initLatestTrackInfo();
        owner.saveLatestTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Runs after the fields are set, so the copied values are these blanks.
        owner.copyLatestTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
