package com.BelvoBex;

/**
 * Passes track info on to owner and keeps the error text only for error codes -3 and -1.
 */
final class Audio237021$16 implements StreamInfoTask2.Listener {
	final Audio237021  owner;
	final AudioItem  item;

	Audio237021$16(Audio237021  oclass, AudioItem audioitem) {
		owner = oclass;
		item = audioitem;
	}
 
	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);

	}
	
	@Override
	public final void onError( String s, int i) {
		// Other error codes are dropped and lastHtml keeps its earlier value.
		if (i == -3 || i == -1)
			owner.lastHtml = s;

	}

}
