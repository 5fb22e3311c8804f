/*
 * Shows the track-info dialog for the captured item without fetched metadata. It hides the
 * progress display and leaves artist, album, year and shoutcast empty, keeping only the item's
 * title and description. The views are refreshed before dialog 2 opens.
 */
package com.BelvoBex;

final class Audio238112$18
  implements Runnable
{
  final Audio238112 outer;
  private final AudioItem item;

  Audio238112$18(Audio238112 paramAudio238112, AudioItem paramAudioItem)
  {
    this.outer = paramAudio238112; this.item = paramAudioItem; }

  @Override
  public final void run() {
      this.outer.removeDialog(3);
      this.outer.hideTrackInfoProgress();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
}
