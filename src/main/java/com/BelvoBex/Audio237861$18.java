package com.BelvoBex;

final class Audio237861$18 implements Runnable { 

    final Audio237861 activity;
    final AudioItem item;
    
    Audio237861$18(Audio237861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio237861.access$5300(activity);
        Audio237861.access$5500(activity);
        activity.infoItemName = item.name;
        activity.infoTrackTitle = "";
        activity.infoTrackArtist = "";
        activity.infoTrackAlbum = "";
        activity.infoTrackComment = "";
        activity.infoItemPath = item.path;
        Audio237861.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
