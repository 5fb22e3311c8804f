package com.BelvoBex;

/**
 * Stream-info listener for one audio item.
 */
final class Audio237003$16
  implements StreamInfoTask2.Listener
{
  final Audio237003 this$0;
  final AudioItem item;

  Audio237003$16(Audio237003 audio, AudioItem paramItem)
  {
    this$0 = audio;
    item = paramItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this$0.showTrackInfo(item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}
