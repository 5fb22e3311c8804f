/*
 * Callback that fills the track-info fields of Audio237026 from a TrackInfo result and shows
 * dialog 2. A null info leaves artist, album and year empty instead of keeping earlier values,
 * while title and description always come from the AudioItem. It also clears the pending task and
 * item and resets scrolling to the top.
 */
package com.BelvoBex;

  final class TrackInfoSuccessCallback implements com.BelvoBex.TrackInfoCallback {

    final Audio237026 audio;
    final AudioItem    item;

    TrackInfoSuccessCallback(Audio237026 audio, AudioItem audioItem) {
      this.audio      = audio;
      item            = audioItem;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(3);
      audio.pendingTask = null;
      audio.trackTitle = item.title;
      if (info != null) {
        audio.trackArtist = info.artist;
        audio.trackAlbum  = info.album;
        audio.trackYear   = info.year;
      } else {
        audio.trackArtist = "";
        audio.trackAlbum  = "";
        audio.trackYear   = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingItem = null;
      audio.showDialog(2);
    }
  }
