/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236283$19 implements Runnable
{

	Audio236283$19(Audio236283 this$0)
	{
		super();
		owner = this$0;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio236283 owner;

}
