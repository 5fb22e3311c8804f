/*
 * Runnable that shows an AudioItem's track info with only title and description filled, clearing
 * the pending task and item and replacing dialog 3 with dialog 2.
 */
package com.BelvoBex;

final class Audio236283$18 implements Runnable
{

	Audio236283$18(Audio236283 this$0, AudioItem item)
	{
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// Blanked so values from an earlier item don't linger.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
	  	owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// From AudioItem instead of TrackInfo
		owner.trackInfoDescription = item.description;

    	owner.trackInfoScrollY = 0;
    	
		owner.showingTrackInfo = true;
		owner.showDialog(2);
 	}
	final AudioItem item;
	final Audio236283 owner;

}
