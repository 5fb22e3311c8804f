/*
 * Receives track lookup results for one captured AudioItem and shows them on the activity. It
 * removes dialog 3, drops the metadata task reference, copies the item's title and description and
 * the track's artist, album and year into the activity's fields, and opens dialog 2.
 */
package com.BelvoBex;

final class Audio238122$17 implements TrackInfoCallback {
        final Audio238122 activity;
        final AudioItem item;
        
        Audio238122$17(Audio238122 audio238122, AudioItem audioitem) {
                super();
                activity= audio238122;
                item= audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
                activity.removeDialog(3);
                activity.metadataTask = null;
                activity.trackInfoTitle= item.title;
                // A null track still opens the dialog, with artist, album and year left empty.
                if (track!= null) {
                        activity.trackInfoArtist= track.artist;
                        activity.trackInfoAlbum= track.album;
                        activity.trackInfoYear= track.year;
                } else {
                        activity.trackInfoArtist= "";
                        activity.trackInfoAlbum= "";
                        activity.trackInfoYear= "";
                }
                activity.trackInfoShoutcast= "";
                activity.trackInfoDescription= item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo= true;
                // The fields are set before showDialog, so the dialog
                // shows this item's values.
                activity.pendingTrackInfoItem = null;
                activity.showDialog(2);
        }
}
