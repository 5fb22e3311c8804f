/*
 * Persists a registered cache map on a worker thread. It writes to a sibling .part file and then
 * renames that over the target, so a write that throws leaves the previous file untouched.
 * AudioCacheUpdater reuses save and the notification helper.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, and
 * broadcasts SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	static void startForegroundNotification(android.app.Service service)
	{
		service.startForeground(R.id.audio_cache_file_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
	
	static void save(android.content.Context context, String filename, AudioCacheMap cache)
		throws IOException
	{
		File file = context.getFileStreamPath(filename);
		// For FILENAME "cache.bin", the data first goes to "cache.bin.part" in the same files
		// directory.
		File part = new File(file.getPath() + ".part");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part)))
		{
			cache.write(out);
		}
		// If the rename fails, the .part file is left behind and the caller gets an IOException.
		if (!part.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service runs in the foreground, so it calls startForeground in onCreate, before any
		// request is handled.
		startForegroundNotification(this);
	}
	
	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null)
			return;
		String filename = request.getStringExtra("com.BelvoBex.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try
		{
			// With no map registered under FILENAME, the result is ERROR and no file is written.
			if (cache == null)
				throw new IOException("No cache for " + filename);
			save(this, filename, cache);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.BelvoBex.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
