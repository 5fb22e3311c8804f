package com.BelvoBex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on it whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean success);
	}
	
	private final Callback callback;
	
	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// With no paths the result is true.
		for (String path : paths)
		{
			File file = new File(path);
			// A file that was already gone counts as deleted; only one still present after a
			// failed delete fails the result.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onResult(success);
	}
}
