package com.BelvoBex;

/**
 * Marks a holder of cache items whose status changes can be listened to; AudioCacheService is one.
 */
public interface TrackInfoLoader
{
	interface StatusListener
	{
		/**
		 * filePath names the cache item whose state changed, and status is its new state.
		 */
		void onStatusChanged(String filePath, CacheItem.CacheState status);
	}
}
