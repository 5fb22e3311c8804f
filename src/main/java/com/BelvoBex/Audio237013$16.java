/*
 * Receives stream info for one item: track info goes to audio.showTrackInfo for that item. On
 * error codes -3 or -1, the path is stored in lastBadHtml.
 */
package com.BelvoBex;

final class Audio237013$16
  implements StreamInfoTask2.Listener
{
  final Audio237013 audio;
  final AudioItem item;

  Audio237013$16(Audio237013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String path, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.audio.lastBadHtml = path;
  }
}
