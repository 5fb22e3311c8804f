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
		outer.clearField();
		// Unlike the callback, this prepares the dialog before the fields are filled in, leaving
		// only the item's own title and description to show.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.displayTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
