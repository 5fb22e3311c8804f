/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238122$19 implements Runnable {
        final Audio238122 activity;
        
        Audio238122$19(Audio238122 audio238122) {
                super();
                activity= audio238122;
        }

        @Override
        public final void run() {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
