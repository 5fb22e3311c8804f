package com.BelvoBex;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class Audio238041TrackInfoRunnable implements Runnable {
    final Audio238041 audio;
    final AudioItem item;

    Audio238041TrackInfoRunnable(Audio238041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio238041.access$5300(audio);
        Audio238041.access$5500(audio);
        // Only the item's own title and description are known.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio238041.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
