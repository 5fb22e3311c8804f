/*
 * Handles track info for one audio item: closes dialog 3, clears infoTask, fills the owner's
 * track-info fields and opens dialog 2. Title and description come from the item, artist, album
 * and year from trackInfo, and a null trackInfo leaves those three as empty strings.
 */
package com.BelvoBex;

final class Audio236280$17 implements TrackInfoCallback {

    final Audio236280 owner;
    final AudioItem audioItem;

    Audio236280$17(Audio236280 audio236280, AudioItem item) {
        this.owner = audio236280;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Scroll resets to the top and the selection clears before the dialog opens.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.selectedItem = null;
        owner.showDialog(2);
    }
}
