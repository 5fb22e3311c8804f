package com.BelvoBex;

final class Audio237861$17 implements TrackInfoCallback{

    final Audio237861 activity;
    final AudioItem item;
    
    Audio237861$17(Audio237861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 shows the item's track info.
        activity.removeDialog(3);
        Audio237861.access$5300(activity);
        activity.infoItemName = item.name;
        if (trackInfo != null) {
            activity.infoTrackTitle = trackInfo.title;
            activity.infoTrackArtist = trackInfo.artist;
            activity.infoTrackAlbum = trackInfo.album;
        } else {
            activity.infoTrackTitle = "";
            activity.infoTrackArtist = "";
            activity.infoTrackAlbum = "";
        }
        // The comment field is always cleared, since no comment is taken from trackInfo.
        activity.infoTrackComment = "";
        activity.infoItemPath = item.path;
        Audio237861.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio237861.access$5500(activity);
        activity.showDialog(2);
    }
}
