/*
 * Callback that closes dialog 3, clears the pending task and item, and fills the outer track-info
 * fields from the item and from info, using empty artist, album and year when info is null. It
 * then resets the scroll position and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236276$17 implements TrackInfoCallback
{
	final Audio236276 outer;
	final AudioItem item;


	Audio236276$17(Audio236276 audio, AudioItem item)
    {
		outer = audio;
		
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;

		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
