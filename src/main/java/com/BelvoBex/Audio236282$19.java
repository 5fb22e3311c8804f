package com.BelvoBex;

import android.widget.Toast;

final class Audio236282$19 implements Runnable
{
	final Audio236282 outer;

	Audio236282$19(Audio236282 audio)
    {
    	outer = audio;
    }

    @Override
    public final void run()
    {
    	// Dialog 3 is removed first so that it does not stay on screen behind the toast.
    	outer.removeDialog(3);

        // Informs the user that the track info is not available:
        
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
