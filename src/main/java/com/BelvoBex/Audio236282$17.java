/*
 * Fills the outer Audio236282's track-info fields from a finished lookup and the item's own title
 * and description, then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236282$17 implements TrackInfoCallback
{
	final Audio236282 outer;
    final AudioItem item;

    Audio236282$17(Audio236282 audio, AudioItem audioitem)
    {
    	outer = audio;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	outer.removeDialog(3);

        outer.infoTask = null;

        outer.trackInfoTitle = item.title;
        
	    // With no info, artist, album and year are set to empty strings, so values from an earlier
	    // track are not left in place.
	    if (trackInfo != null)
	    {
	    	outer.trackInfoArtist = 
	    		trackInfo.artist;
	    	outer.trackInfoAlbum = 
	    		trackInfo.album;
	    	outer.trackInfoYear = 
	    		trackInfo.year;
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
        // The lookup is over once the fields are filled in.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
