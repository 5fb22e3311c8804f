/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237016$ShowErrorTask
		implements Runnable
{
	final Audio237016 activity;

	Audio237016$ShowErrorTask(Audio237016 parActivity)
	{
		super();

		activity = parActivity;
	}

	//Runnable method
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
