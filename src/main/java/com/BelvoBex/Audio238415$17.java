/*
 * Fills the Audio238415 track-info fields from a TrackInfo result and the captured item, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item; a null
 * result leaves artist, album and year empty, and the shoutcast field is always cleared. It also
 * clears pendingTask and pendingItem and resets the scroll position to 0.
 */
package com.BelvoBex;

final class Audio238415$17
    implements TrackInfoCallback {

    final Audio238415 this$0;
    final AudioItem val$item;

    Audio238415$17(Audio238415 audio238415, AudioItem audioitem) {
        this$0 = audio238415;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";

        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;

        this$0.pendingItem = null;

        this$0.showDialog(2);
    }
}
