/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.BelvoBex;

final class Audio236282$18 implements Runnable
{
	final Audio236282 outer;
    final AudioItem item;

    Audio236282$18(Audio236282 audio, AudioItem audioitem)
    {
    	outer = audio;
    	item = audioitem;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);

        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = item.description;
        
        // Runs only after every field has been set, so the views get this item's values and not
        // earlier ones.
        outer.updateTrackInfoViews();
        
        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
    }
}
