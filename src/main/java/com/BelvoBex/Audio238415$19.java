/*
 * Removes dialog 3 from the Audio238415 activity and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238415$19
    implements Runnable {

    final Audio238415 this$0;

    Audio238415$19(Audio238415 audio238415) {
        this$0 = audio238415;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
