package com.BelvoBex;

// Fills in the track info fields from the received metadata and shows the track info dialog.
final class Audio238424$17 implements TrackInfoCallback {
final Audio238424 owner;
final AudioItem item;
Audio238424$17(Audio238424 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo result) {
// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
owner.removeDialog(3);
owner.metadataTask = null;
owner.trackInfoTitle = item.title;
if (result != null) {
owner.trackInfoArtist = result.artist;
owner.trackInfoAlbum = result.album;
owner.trackInfoYear = result.year;
} else {
// Without metadata the fields are blanked so values from a previous track are not shown.
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
}
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
// A new dialog starts at the top.
owner.trackInfoScrollY = 0;
owner.showingTrackInfo = true;
owner.pendingTrack = null;
owner.showDialog(2);
}
}
