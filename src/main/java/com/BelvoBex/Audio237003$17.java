/*
 * Fills the owner's track info fields from a TrackInfo result, leaving artist, album and year
 * blank when it is null, then removes dialog 3 and shows dialog 2 with them.
 */
package com.BelvoBex;

final class Audio237003$17
  implements TrackInfoCallback
{
  final Audio237003 owner;
  final AudioItem item;

  Audio237003$17(Audio237003 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Each new display starts scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }
}
