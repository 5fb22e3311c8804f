/*
 * Callback that fills the owner's track-info fields from a lookup result and the AudioItem, clears
 * the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236283$17 implements TrackInfoCallback
{
	Audio236283$17(Audio236283 this$0, AudioItem item)
	{
		super();
		owner = this$0;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;

		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
 		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
    	}
		owner.trackInfoShoutcast = "";

    	// From AudioItem instead of TrackInfo
    	owner.trackInfoDescription = item.description;

    	owner.trackInfoScrollY = 0;
    	
    	owner.showingTrackInfo = true;
    	owner.pendingItem = null;
    	owner.showDialog(2);
    }
	final AudioItem item;
	final Audio236283 owner;

}
