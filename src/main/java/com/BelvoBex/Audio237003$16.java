package com.BelvoBex;

/**
 * Stream-info listener for one audio item.
 */
final class Audio237003$16
  implements StreamInfoTask2.Listener
{
  final Audio237003 owner;
  final AudioItem item;

  Audio237003$16(Audio237003 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    owner.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 record the stream URL in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = url;
    }
  }
}
