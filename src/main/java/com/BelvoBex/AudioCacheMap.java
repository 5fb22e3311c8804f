package com.BelvoBex;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of the downloaded tracks, by key (the track's uri). It holds at most its capacity
 * of items; the least recently used item goes first, and its cached file is deleted with it. The
 * methods are synchronized, since the map is used from the main thread, tasks and services.
 */
public class AudioCacheMap
{
	/**
	 * With capacity 0, each item is dropped again as soon as it is added, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}
	
	public TrackInfoLoader.StatusListener statusListener;
	public DeleteListener deleteListener;
	
	private final LinkedHashMap<String, CacheItem> items;
	
	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// Access order (the true): get and put move an entry to the end, so the eldest is the
		// least recently used. containsKey and iteration do not count as a use.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after each insertion, putAll included. One removal is enough, since
				// entries come in one at a time.
				if (size() <= capacity)
					return false;
				// Only a cached item has a file to delete. The entry goes either way, whether or
				// not the delete later succeeds.
				if (eldest.getValue().cached)
					deleteFile(eldest.getKey(), eldest.getValue().fileName);
				return true;
			}
		};
	}
	
	private void deleteFile(final String key, final String path)
	{
		// The delete runs as a task. The listener hears the outcome after the entry is already
		// gone from the map.
		new FileDeleteTask(new FileDeleteTask.Callback()
		{
			@Override
			public final void onResult(boolean success)
			{
				if (deleteListener != null)
					deleteListener.onDeleted(key, path, success);
			}
		}).execute(path);
	}
	
	/**
	 * Creates and inserts an empty item for an unknown key. The insert may evict the eldest item.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	/**
	 * Runs while the map's lock is held, so the listener is called under that lock.
	 */
	private void changed(String key, CacheItem item)
	{
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.state);
	}
	
	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}
	
	/**
	 * Never returns null. An unknown key gets CacheItem.empty() and is not added to the map.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item : CacheItem.empty());
	}
	
	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}
	
	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}
	
	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = item(key);
		item.state = state;
		changed(key, item);
	}
	
	public synchronized void setFlag(String key, boolean cached)
	{
		CacheItem item = item(key);
		item.cached = cached;
		changed(key, item);
	}
	
	public synchronized void setSize(String key, int size)
	{
		CacheItem item = item(key);
		item.size = size;
		changed(key, item);
	}
	
	public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state)
	{
		CacheItem item = item(key);
		item.size = size;
		item.state = state;
		changed(key, item);
	}
	
	public synchronized void setPath(String key, String path)
	{
		CacheItem item = item(key);
		item.fileName = path;
		changed(key, item);
	}
	
	/**
	 * The file in the cache directory for the key: a hash of the whole key, so that keys differ in
	 * their files, and the key's last segment, so that the file keeps its name and extension. It
	 * exists only while the key's download is complete and not deleted, so players look for it.
	 */
	public static String createPath(String key)
	{
		// A key ending in "/My Song.mp3" gives the name "My_Song.mp3", and the file <dir>/<hex of
		// key.hashCode()>_My_Song.mp3. A key with no '/' uses the whole key.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}
	
	/**
	 * The local file for a key (the path set for it), or for a file path or name as a cache item
	 * holds it: an absolute path stands as it is, a bare name is taken in the cache directory.
	 */
	public synchronized String getFilePath(String keyOrName)
	{
		// A null or empty argument gives "".
		if (keyOrName == null || keyOrName.length() == 0)
			return "";
		CacheItem item = items.get(keyOrName);
		if (item != null)
			return item.fileName;
		if (new File(keyOrName).isAbsolute())
			return keyOrName;
		return new File(getDirectory(), keyOrName).getPath();
	}
	
	/**
	 * The key a key or a file path stands for, or "" when the map holds neither.
	 */
	public synchronized String getKey(String keyOrPath)
	{
		if (items.containsKey(keyOrPath))
			return keyOrPath;
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (entry.getValue().fileName.equals(keyOrPath))
				return entry.getKey();
		return "";
	}
	
	/**
	 * The app's own folder on external storage, so no permission is needed for it from API 19 on.
	 */
	public static String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.BelvoBex/files/audio").getPath();
	}
	
	/**
	 * Takes in the items of a newer map: they replace the items of the same keys.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// The other map's entries are put in its order, so they become the most recently used. The
		// capacity may then evict this map's own older items.
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}
	
	/**
	 * Format: an int count, then for each item its key, fileName and state name (writeUTF), cached
	 * (boolean) and size (int). read must follow the same order.
	 */
	public synchronized void write(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.fileName);
			data.writeUTF(item.state.name());
			data.writeBoolean(item.cached);
			data.writeInt(item.size);
		}
		data.flush();
	}
	
	/**
	 * A download that was running when the map was saved is queued again.
	 */
	public static AudioCacheMap read(InputStream in, int capacity) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		DataInputStream data = new DataInputStream(in);
		// A count of zero or less gives an empty map.
		for (int count = data.readInt(); count > 0; count--)
		{
			// Items read later are the more recent ones. With more items than capacity, the
			// earliest are evicted while reading, and their cached files are deleted.
			CacheItem item = map.item(data.readUTF());
			item.fileName = data.readUTF();
			// valueOf throws IllegalArgumentException for an unknown name; the loader and updater
			// catch it.
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			if (item.state == CacheItem.CacheState.DOWNLOADING)
				item.state = CacheItem.CacheState.QUEUED;
			item.cached = data.readBoolean();
			item.size = data.readInt();
		}
		return map;
	}
}
