/*
 * Forwards results from a StreamInfoTask2 to the Audio237027 activity. Track info goes to
 * showTrackInfo together with the stored item, while for error codes -3 and -1 the returned HTML
 * is kept in lastBadHtml; other error codes are ignored.
 */
package com.BelvoBex;

final class Audio237027TrackInfoListener implements StreamInfoTask2.Listener {
  final Audio237027 activity;
  final AudioItem item;

  Audio237027TrackInfoListener(Audio237027 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code) {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
