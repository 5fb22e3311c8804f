package com.BelvoBex;

/**
 * Track-info result for one item. It closes dialog 3, fills the info fields, then shows dialog 2.
 */
final class Audio237003$17
  implements TrackInfoCallback
{
  final Audio237003 this$0;
  final AudioItem item;

  Audio237003$17(Audio237003 audio, AudioItem paramItem)
  {
    this$0 = audio;
    item = paramItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = item.title;
    // A null result shows the item's title and description with empty artist, album and year.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // This path never has Shoutcast data, so the field is cleared rather than left from a previous
    // track.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog so the dialog is built in track-info mode.
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;
    this$0.showDialog(2);
  }
}
