package com.BelvoBex;

/**
 * Fallback when no track info is available. It shows the same dialog using only the item's title
 * and description.
 */
final class Audio237003$18
  implements Runnable
{
  final Audio237003 this$0;
  final AudioItem item;

  Audio237003$18(Audio237003 audio, AudioItem paramItem)
  {
    this$0 = audio;
    item = paramItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio237003.access$5300(this$0);
    Audio237003.access$5500(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    // All other fields are cleared so no values remain from an earlier track.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio237003.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
