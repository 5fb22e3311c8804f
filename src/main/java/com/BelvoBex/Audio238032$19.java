/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string resource.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238032$19 implements Runnable {

	final Audio238032 this$0;

    Audio238032$19(Audio238032 audio238032)
    {
        this$0 = audio238032;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
