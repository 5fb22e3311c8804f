/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238426$19 implements Runnable
{

	final Audio238426 this$0;

	 Audio238426$19(Audio238426 arg0)
	{
		this.this$0 = arg0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
