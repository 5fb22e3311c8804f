package com.BelvoBex;

final class Audio238031$17 implements TrackInfoCallback {
	final Audio238031 outer;
	final AudioItem item;

	Audio238031$17(Audio238031 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Closes dialog 3 before showing the track info in dialog 2.
		outer.removeDialog(3);
		Audio238031.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio238031.access$5100(outer);
		outer.trackInfoShowing = true;
		Audio238031.access$5500(outer);
		outer.showDialog(2);
	}
}
