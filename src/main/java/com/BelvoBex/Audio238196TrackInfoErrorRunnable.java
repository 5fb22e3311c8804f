/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the owner as
 * the toast's context.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238196TrackInfoErrorRunnable implements Runnable
{
	final Audio238196 owner;

	Audio238196TrackInfoErrorRunnable(Audio238196 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
