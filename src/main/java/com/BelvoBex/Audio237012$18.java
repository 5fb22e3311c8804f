package com.BelvoBex;

final class Audio237012$18 implements Runnable {
	Audio237012$18(final Audio237012 instance, final AudioItem audioItem) {
		outer = instance;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.createTrackInfoView();
		// This runs updateTrackInfoFragment before the fields are set, unlike the callback path,
		// so the fragment sees the earlier values.
		outer.updateTrackInfoFragment();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setupTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio237012 outer;

	private final AudioItem item;

}
