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
 * SET_DOWNLOADED: records the downloaded file PATH of KEY in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one of AudioCacheService, and saves that file. It broadcasts SAVED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForegroundNotification(this);
	}
	
	@Override
	protected void onHandleIntent(Intent request)
	{
		// Any other action is ignored, without a broadcast.
		if (request == null ||
			!"com.BelvoBex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
			return;
		String filename = request.getStringExtra("com.BelvoBex.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.BelvoBex.extra.KEY");
		String result = "SAVED";
		try
		{
			// A registered map is updated in place. Otherwise the file is read, or a new map
			// started when there is no file. Either map is registered, so later requests for the
			// same file reuse it.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				File file = getFileStreamPath(filename);
				if (file.exists()) try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
				{
					cache = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
				}
				else cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				AudioCacheService.putCache(filename, cache);
			}
			// Path and flag are set before the state, so a status listener that sees DOWNLOADED
			// finds both already set. Each setter notifies on its own.
			cache.setPath(key, request.getStringExtra("com.BelvoBex.extra.PATH"));
			cache.setFlag(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The whole map is saved, not just this key.
			AudioCacheSaver.save(this, filename, cache);
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.BelvoBex.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
