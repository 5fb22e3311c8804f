/*
 * Receives a track info callback for the captured item. It closes dialog 3, clears the pending
 * task and item, and fills the outer track-info fields from the item and the result, with empty
 * strings for artist, album and year when the result is null. It then resets the scroll position
 * and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238112$17
  implements TrackInfoCallback
{
  final Audio238112 outer;
  private final AudioItem item;

  Audio238112$17(Audio238112 paramAudio238112, AudioItem paramAudioItem)
  {
    this.outer = paramAudio238112; this.item = paramAudioItem; }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
      this.outer.removeDialog(3);
      this.outer.pendingTask = null;
      this.outer.trackInfoTitle = this.item.title;
      if (paramTrackInfo != null) {
        this.outer.trackInfoArtist = paramTrackInfo.artist;
        this.outer.trackInfoAlbum = paramTrackInfo.album;
        this.outer.trackInfoYear = paramTrackInfo.year;
      } else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
      }
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingItem = null;
      this.outer.showDialog(2);
    }
}
