/*
 * Runnable that shows track info built only from the AudioItem: it removes dialog 3, closes the
 * panel and blocks its collapse, clears artist, album, year and shoutcast, derives details from
 * the description, then shows dialog 2.
 */
package com.BelvoBex;

  final class TrackInfoRunnable implements java.lang.Runnable {

    final Audio237026 audio;
    final AudioItem    item;

    TrackInfoRunnable(Audio237026 audio, AudioItem audioItem) {
      this.audio      = audio;
      item            = audioItem;
    }

    @Override public final void run() {
      audio.removeDialog(3);
      audio.closePanel();
      audio.blockPanelCollapse();
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.setTrackDetailsFromDescription();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }
