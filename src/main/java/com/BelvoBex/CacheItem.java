package com.BelvoBex;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy, whether the copy is kept,
 * the local file that holds it and a saved position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
		CANCELLED, ERROR
	}
	
	/**
	 * One instance serves every miss, so looking up an absent key creates nothing.
	 */
	private static final CacheItem EMPTY = new CacheItem();
	
	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName = "";
	public int size;
	
	/**
	 * The item handed out for keys a map does not hold. It is shared, so it must not be changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
