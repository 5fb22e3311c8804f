/*
 * Removes dialog 3 and resets the track info state. It then fills only the item's title and
 * description, refreshes the views and shows dialog 2 with the other fields empty.
 */
package com.BelvoBex;

final class Audio237013$18
  implements Runnable
{
  final Audio237013 audio;
  final AudioItem item;

  Audio237013$18(Audio237013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfoState();
    this.audio.ensureTrackInfoVisible();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
