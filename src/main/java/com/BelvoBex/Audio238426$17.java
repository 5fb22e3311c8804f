/*
 * Callback for one AudioItem that closes dialog 3, clears infoTask and pendingTrack, fills the
 * track-info fields and opens dialog 2. Title and description always come from the item; artist,
 * album and year come from the result, or are empty when it is null.
 */
package com.BelvoBex;

final class Audio238426$17 implements TrackInfoCallback
{

	final AudioItem item;
	final Audio238426 this$0;

	 Audio238426$17(Audio238426 arg0, AudioItem audioitem)
	{
		this.this$0 = arg0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
