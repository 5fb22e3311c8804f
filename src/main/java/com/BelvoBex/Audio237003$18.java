/*
 * Removes dialog 3 and shows dialog 2 with just the item's title and description, leaving artist,
 * album, year and stream fields blank, around three owner helper calls.
 */
package com.BelvoBex;

final class Audio237003$18
  implements Runnable
{
  final Audio237003 owner;
  final AudioItem item;

  Audio237003$18(Audio237003 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio237003.access$5300(owner);
    Audio237003.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio237003.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
