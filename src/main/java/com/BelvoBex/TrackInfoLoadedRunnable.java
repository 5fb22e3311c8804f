/*
 * Shows the track-info dialog using only the item's own title and description. It closes dialog 3,
 * clears the metadata task and pending item, blanks artist, album, year and shoutcast, resets the
 * scroll position to 0, and opens dialog 2.
 */
package com.BelvoBex;

final class TrackInfoLoadedRunnable implements Runnable {
  final Audio237027 activity;
  final AudioItem item;

  TrackInfoLoadedRunnable(Audio237027 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
