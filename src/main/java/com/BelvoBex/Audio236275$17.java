package com.BelvoBex;

final class Audio236275$17 implements TrackInfoCallback {
	final Audio236275 outer;
	final AudioItem item;
	
	Audio236275$17(Audio236275 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fills the track info fields and shows dialog 2 after dialog 3 is removed. A null trackInfo
	 * blanks artist, album and year but still shows the dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// The reset has to come before the fields are assigned, or it would clear the values set
		// here.
		Audio236275.resetTrackInfo(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio236275.fillTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio236275.prepareTrackInfoDialog(outer);
		outer.showDialog(2);				
	}
}
