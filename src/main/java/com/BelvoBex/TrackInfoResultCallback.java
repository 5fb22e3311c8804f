package com.BelvoBex;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Audio236278 outer;
	final AudioItem item;

	TrackInfoResultCallback(final Audio236278 outer,
	                        final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		outer.removeDialog(3);
		Audio236278.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio236278.access$5100(outer);
		// The flag is set before showDialog(2) so the dialog builder sees it is showing.
		outer.trackInfoShowing = true;
		Audio236278.access$5500(outer);
		outer.showDialog(2);
	}
}
