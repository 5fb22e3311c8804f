/*
 * Opens the track info dialog for one captured AudioItem without any looked-up data. It removes
 * dialog 3, clears the metadata task and pending item, fills only the title and description,
 * blanks the other fields, and opens dialog 2.
 */
package com.BelvoBex;

final class Audio238122$18 implements Runnable {
        final Audio238122 activity;
        final AudioItem item;
        
        Audio238122$18(Audio238122 audio238122, AudioItem audioitem) {
                super();
                activity= audio238122;
                item= audioitem;
        }

        @Override
        public final void run() {
                activity.removeDialog(3);
                        activity.metadataTask = null;
                        // Unlike the TrackInfoCallback path, the pending item is cleared here before
                        // the fields are filled in.
                        activity.pendingTrackInfoItem = null;
                        activity.trackInfoTitle= item.title;
                        activity.trackInfoArtist= "";
                        activity.trackInfoAlbum= "";
                        activity.trackInfoYear= "";
                        activity.trackInfoShoutcast= "";
                        activity.trackInfoDescription= item.description;
                        // Resetting the stored scroll offset to 0 keeps an earlier item's position
                        // from carrying over.
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo= true;
                        activity.showDialog(2);
        }
}
