package com.BelvoBex;

// Receives the track info of a stream, or the reason it could not be loaded.
final class Audio238424$16 implements StreamInfoTask2.Listener {
final Audio238424 owner;
final AudioItem item;
Audio238424$16(Audio238424 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo2 info) {
owner.showTrackInfo(item, info);
}

@Override
public final void onError(String url, int reason) {
// Only reasons -3 and -1 record the URL; any other failure reason leaves lastBadUrl unchanged.
if (reason == -3 || reason == -1) {
owner.lastBadUrl = url;
}
}
}
