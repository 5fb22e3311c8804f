/*
 * Runnable that closes dialog 3 and shows dialog 2 for the item, filling in only its title and
 * description, blanking the other track-info fields and resetting the scroll.
 */
package com.BelvoBex;

final class Audio236276$18 implements Runnable
{
	final Audio236276 outer;
	final AudioItem item;


	Audio236276$18(Audio236276 audio, AudioItem item)
    {
		outer = audio;
		
		this.item = item;
    }

	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
