package com.BelvoBex;

import android.os.Environment;

/**
 * The conditions for the cache: its files can be checked while external storage is readable, and
 * downloads and deletes are allowed while it is writable.
 */
public class CachePrefs
{
	public static boolean isCacheEnabled()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount still lets cached files be read, so the cache counts as enabled.
		return (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}
	
	public static boolean isAutoDownloadEnabled()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Needs a writable mount, the same as auto-download.
	 */
	public static boolean isAllowed()
	{
		return isAutoDownloadEnabled();
	}
}
