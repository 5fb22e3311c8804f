/*
 * Listens to StreamInfoTask2 and sends track info to the outer Audio238112 for the captured item.
 */
package com.BelvoBex;

final class Audio238112$16 implements StreamInfoTask2.Listener {
  final Audio238112 outer;
  private final AudioItem item;

  Audio238112$16(Audio238112 paramAudio238112, AudioItem paramaudioItem) {
    this.outer = paramAudio238112;
    this.item = paramaudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
      this.outer.showTrackInfo(this.item, paramTrackInfo2);
    }

  @Override
  public final void onError(String paramString, int paramInt) {
      // Only error codes -3 and -1 keep the error string in lastBadHtml; other codes are ignored.
      if ((paramInt == -3) || (paramInt == -1))
            this.outer.lastBadHtml = paramString;

    }
}
