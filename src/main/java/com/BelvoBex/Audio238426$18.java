/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, the other
 * fields blank. State is cleared and the dialog prepared before the fields are set, and the views
 * are updated before showing.
 */
package com.BelvoBex;

final class Audio238426$18 implements Runnable
{

	final AudioItem item;
	final Audio238426 this$0;

	 Audio238426$18(Audio238426 arg0, AudioItem audioitem)
	{
		this.this$0 = arg0;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
