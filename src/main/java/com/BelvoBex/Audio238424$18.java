package com.BelvoBex;

// Shows the track info dialog with only the item's own title and description.
final class Audio238424$18 implements Runnable {
final Audio238424 owner;
final AudioItem item;
Audio238424$18(Audio238424 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void run() {
owner.removeDialog(3);
owner.cancelTrackInfoLookup();
// Reset here before the fields are set, whereas $17 resets after storing; both finish by showing
// dialog 2.
owner.resetTrackInfoDialog();
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.storeTrackInfo();
owner.showingTrackInfo = true;
owner.showDialog(2);
}
}
