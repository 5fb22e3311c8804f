package com.BelvoBex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio238196 owner;

	TrackInfoErrorRunnable(Audio238196 owner)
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
