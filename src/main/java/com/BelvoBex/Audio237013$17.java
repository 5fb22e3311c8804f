/*
 * Fills the Audio237013 track info fields from the result and the item's title and description. It
 * clears the task and pending item, removes dialog 3, then shows dialog 2.
 */
package com.BelvoBex;

final class Audio237013$17
  implements TrackInfoCallback
{
  final Audio237013 audio;
  final AudioItem item;

  Audio237013$17(Audio237013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(2);
  }
}
