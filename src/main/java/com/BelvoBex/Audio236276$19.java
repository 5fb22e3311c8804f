/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236276$19 implements Runnable
{
	final Audio236276 outer;


    Audio236276$19(Audio236276 audio)
    {
		outer = audio;
    }


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
