/*
 * StreamInfoTask2 listener tied to one AudioItem: a result is handed to Audio237026.showTrackInfo,
 * while an error with code -3 or -1 stores its message in lastBadHtml and any other code is
 * ignored.
 */
package com.BelvoBex;

final class TrackLoadCallback implements com.BelvoBex.StreamInfoTask2.Listener {
    
    final Audio237026 audio;
    final AudioItem    item;

    TrackLoadCallback(Audio237026 audio, AudioItem audioItem) {
      this.audio      = audio;
      item            = audioItem;
    }

    @Override public final void onTrackInfo(TrackInfo2 result) {
      audio.showTrackInfo(item, result);
    }

    @Override public final void onError(String errorMsg, int errorCode) {
      if (errorCode == -3) {
        audio.lastBadHtml = errorMsg;
      }
      if (errorCode == -1) {
        audio.lastBadHtml = errorMsg;
      }
    }

}
