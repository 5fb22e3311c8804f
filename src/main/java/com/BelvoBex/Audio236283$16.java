/*
 * Relays stream-info results for one AudioItem to its owner, showing track info through
 * showShoutcastInfo.
 */
package com.BelvoBex;

final class Audio236283$16 implements StreamInfoTask2.Listener
{

	Audio236283$16(Audio236283 this$0, AudioItem item)
	{
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		owner.showShoutcastInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String errorMessage, int  httpcode)
	{
		// Codes -3 and -1 both keep the message in lastErrorHtml; any other code is ignored.
		if (httpcode == -3) {
			owner.lastErrorHtml = errorMessage;
		}
		else if (httpcode == -1) {
			owner.lastErrorHtml = errorMessage;
		}
	}
	final AudioItem item;
	final Audio236283 owner;
 }
