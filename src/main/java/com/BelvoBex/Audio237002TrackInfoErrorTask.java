/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237002TrackInfoErrorTask implements Runnable {

    final Audio237002 activity;

    Audio237002TrackInfoErrorTask(Audio237002 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
