package com.BelvoBex;

/**
 * Shows the track info dialog once the track info has arrived.
 */
final class Audio238041TrackInfoCallback implements TrackInfoCallback {
    final Audio238041 audio;
    final AudioItem item;

    Audio238041TrackInfoCallback(Audio238041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    /**
     * Removes dialog 3 and shows the information dialog (2).
     *
     * @param trackInfo an instance containing the track artist, album
     * and year; or null if no info is available.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog (2) is filled in and shown.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            // Empty strings stop missing info from leaving details of an earlier track in the
            // dialog.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog so that building the dialog sees it.
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }


}
