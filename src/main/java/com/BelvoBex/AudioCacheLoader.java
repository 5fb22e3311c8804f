/*
 * Runs each request on the IntentService worker thread and loads one cache file from app-private
 * storage. A missing file is reported as FILE_NOT_FOUND and an unreadable one as ERROR, so
 * listeners can tell the cases apart.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a map and registers it with AudioCacheService.putCache
 * before broadcasting LOADED. The result broadcasts carry the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null)
			return;
		String filename = request.getStringExtra("com.BelvoBex.extra.FILENAME");
		String result;
		File file = getFileStreamPath(filename);
		if (!file.exists())
			result = "FILE_NOT_FOUND";
		else try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			AudioCacheService.putCache(filename,
				AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
			result = "LOADED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// An unknown state name makes CacheState.valueOf throw IllegalArgumentException. Like
			// a truncated file, it leaves no map registered, because putCache is never reached.
			result = "ERROR";
		}
		Intent intent = new Intent("com.BelvoBex.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver match the result to the FILENAME it asked
		// for.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
