/*
 * Keeps one in-memory audio cache map active per cache file name, and coordinates loading, saving,
 * downloading and deleting through worker services that reply with local broadcasts. Requests
 * arrive through onStartCommand or the public methods. Each request starts a worker, and one of
 * four receivers updates the active map, the pending-download set and the load and save
 * bookkeeping when that worker replies. A static name-to-map registry holds maps by name, and
 * private preferences remember names whose merge load found no file. Status changes are
 * time-stamped and rebroadcast; each save records the change time it covered, and isModified
 * compares that with later changes. The download notification stays in the foreground while
 * activeDownloads is above zero.
 */
package com.BelvoBex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements TrackInfoLoader
{
	/**
	 * Size argument passed to each AudioCacheMap constructed in this class.
	 */
	static int defaultCacheSize() { return 1024; }
	
	/**
	 * Static, so it outlives one service instance; null until the first putCache call with a
	 * non-empty name.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (caches != null)
			{
				if (cache != null)
					caches.put(filename, cache);
				else
					caches.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for an empty name, for an unknown name, or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return (filename != null && filename.length() > 0 && caches != null ?
			caches.get(filename) : null);
	}
	
	/**
	 * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences;
	 * apply writes it asynchronously. startLoadAndMerge reads the flag and skips that name from
	 * then on.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Returns false for an empty name or when the key was never written.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean isMarkedNotFound = false;
		
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				isMarkedNotFound = prefs.getBoolean("notfound_" + filename, false);
		}
		
		return isMarkedNotFound;
	}
	
	/**
	 * The four receivers are registered in onCreate and unregistered in onDestroy; a null field
	 * means not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Change time covered by the last completed save, copied from savingChangeTime when SAVED
	 * arrives.
	 */
	private long lastSaveTime;
	/**
	 * Wall-clock time of the latest status change, load or merge; isModified compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Snapshot of lastChangeTime taken when a save starts, so changes made during the save still
	 * count as unsaved. Example: change at 100, save starts (snapshot 100), change at 150, SAVED
	 * sets lastSaveTime to 100, and 150 > 100 keeps the map modified.
	 */
	private long savingChangeTime;
	/**
	 * Name of the save in progress, or empty; startSaving drops a request for this same name
	 * instead of queueing it.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in progress, or empty; loadFile drops a repeated request for it until
	 * the loader replies.
	 */
	private String loadingFileName;
	/**
	 * Name under which the active map is loaded and saved; empty until setCurrentFile picks one.
	 */
	private String currentFileName = "";
	/**
	 * Name to load once the running save ends; the saver receiver loads it and clears it, and
	 * loadFile and the LOADED handler clear it when they handle that name.
	 */
	private String pendingFileName = "";
	/**
	 * Number of downloads holding the foreground notification. Each started download increments
	 * it, each terminal event for a pending download decrements it, and it is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Source URIs of downloads that are started or in progress; reset to null when the last one is
	 * removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Reused across builds so progress updates replace the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Turns the map's file-delete results into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String file, String path, boolean success)
		{
			if (success)
				broadcastDeleted(file, path);
			else
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * onCreate keeps this map unless it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
	
	//TrackInfoLoader interface
	
	private TrackInfoLoader.StatusListener listener;
	
	/**
	 * Installed on each map that becomes active, so every item state change marks the map as
	 * modified and is rebroadcast as STATUS_CHANGE, with the state's enum name as a string.
	 */
	private TrackInfoLoader.StatusListener statusListener = new TrackInfoLoader.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String filePath, final CacheItem.CacheState status)
		{
			// Stamped before broadcasting so any save decision made in response already sees the
			// change.
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.BelvoBex.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.BelvoBex.extra.STATUS", status.name());
			intent.putExtra("com.BelvoBex.extra.FILE", filePath);
			broadcastManager.sendBroadcast(intent);
			
			if (listener != null)
				listener.onStatusChanged(filePath, status);
		}
	};
	
	//~TrackInfoLoader interface
	
	//Service
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Counts the download before calling startForeground; repeated calls with the same id replace
	 * the one notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Does nothing for an empty name, or when a save under that name is already running.
	 */
	private void saveCache(String path)
	{
		startSaving(path, cache);
	}
	
	/**
	 * The set is created lazily, because each removal path sets it back to null once it is empty.
	 */
	private void addPendingDownload(String filename)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(filename);
	}
	
	/**
	 * False when the set is null or the name is null.
	 */
	final boolean isPendingDownload(String filename)
	{
		return (pendingDownloads != null &&
			filename != null && pendingDownloads.contains(filename) ? true : false);
	}
	
	/**
	 * Each bind returns a new ServiceBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Returning true makes the system call onRebind on later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService
			(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist from Android O on; this one is low importance, silent,
		// without badge or lights, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Ensures a usable map exists before the status listener is attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		cache.statusListener = statusListener;
		
		// Each worker's broadcasts are routed to its own receiver; registration is skipped when a
		// receiver already exists. The worker intents carry CATEGORY_DEFAULT, which these filters
		// also list.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BelvoBex.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.BelvoBex.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.BelvoBex.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.BelvoBex.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.BelvoBex.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BelvoBex.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.BelvoBex.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.BelvoBex.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Marks no save in progress once the saver receiver is listening.
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BelvoBex.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.BelvoBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.BelvoBex.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.BelvoBex.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Marks no load in progress once the loader receiver is listening.
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BelvoBex.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.BelvoBex.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.BelvoBex.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/**
	 * Unregisters the receivers first, so no late worker reply touches the map during teardown. It
	 * then starts a final save if needed and detaches the listeners before the map is dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before cache is nulled below, because it saves cache under currentFileName.
		saveIfModified();
		
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, the public accessors return neutral values and the setters do nothing.
		cache = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY stops the system from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int intentflags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.BelvoBex.AudioCache.action.START"))
		{}
		else if (action.equals("com.BelvoBex.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file name.
			if ((filename == null || filename.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.BelvoBex.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only if a change came after the last
			// completed save.
			if (!onlyIfChanged || isModified())
				saveCache(filename);
		}
		else if (action.equals("com.BelvoBex.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			loadFile(filename);
		}
		else if (action.equals("com.BelvoBex.AudioCache.action.SET_ITEM"))
		{}
		else if (action.equals("com.BelvoBex.AudioCache.action.DOWNLOAD"))
		{
			// The source URI, overwrite flag, autoplay flag and optional PendingIntent are passed
			// straight through to startDownload.
			startDownload(intent.getStringExtra("com.BelvoBex.extra.FROM_URI"),
			intent.getBooleanExtra("com.BelvoBex.extra.OVERWRITE", false),
			intent.getBooleanExtra("com.BelvoBex.extra.AUTOPLAY", false),
			(PendingIntent)intent.getParcelableExtra("com.BelvoBex.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.BelvoBex.AudioCache.action.DELETE"))
			deleteFromCache(intent.getStringExtra("com.BelvoBex.extra.FROM_URI"));
		
		return START_NOT_STICKY;
	}
	
	//~Service
	
	final void loadFile(String filename)
	{
		// loadingFileName is set before the loader starts, so a second request for the same name
		// is dropped until the loader replies with LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
		if (filename != null && filename.length() > 0 &&
			!filename.equals(loadingFileName))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.BelvoBex.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loaderIntent);
			
			// The pending load is satisfied by this load, so the saver receiver will not start it
			// again.
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the source URI as FROM_URI and the local
	 * file as TO_PATH.
	 */
	final void broadcastDownloaded(String filePath, String cachePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
		intent.putExtra("com.BelvoBex.extra.TO_PATH", cachePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String filePath, String cachePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
		intent.putExtra("com.BelvoBex.extra.TO_PATH", cachePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String filePath, String cachePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
		intent.putExtra("com.BelvoBex.extra.TO_PATH", cachePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Generic error without a message; FILE is set to an empty string.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Error with a message for one file, used for download and delete failures.
	 */
	final void broadcastErrorMessage(String filePath, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.BelvoBex.extra.FILE", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.BelvoBex.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvoBex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Built once and reused, so values set by one caller, such as the progress bar or content
	 * text, stay on the builder until another caller changes them.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * True only when a change is strictly newer than the change time the last completed save
	 * covered; equal times count as saved.
	 */
	private boolean isModified()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * If no map is loaded for the name, a fresh map is registered at once and filled by an
	 * asynchronous load; it starts with the current map's items when doMerge is set. Otherwise the
	 * loaded map is reused, and is merged with the current one only when doMerge is set.
	 */
	private void switchCache(String filename, boolean doMerge)
	{
		AudioCacheMap existingCache = getCache(filename);
		if (existingCache == null)
		{
			AudioCacheMap newCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			if (doMerge && cache != null)
				newCache.merge(cache);
			cache = newCache;
			cache.statusListener = statusListener;
			putCache(filename, cache);
			// currentFileName is set at the end of this method, before the asynchronous loader can
			// reply, so its LOADED broadcast passes the current-name check.
			loadFile(filename);
		}
		else
		{
			existingCache.deleteListener = deleteListener;
			existingCache.statusListener = statusListener;
			/* Merge the cache we are currently switching from
			   into the cache we are switching to, if it's already loaded. */
			if (doMerge && cache != null && existingCache != cache)
				existingCache.merge(cache);
			cache = existingCache;
		}
		// Set on both paths, so later saves and downloads are tagged with the new name.
		currentFileName = filename;
	}
	
	/**
	 * Registers the active map under its name, then starts saving it under that name.
	 */
	private void saveCurrent()
	{
		putCache(currentFileName, cache);
		saveCache(currentFileName);
	}
	
	/**
	 * Ignores an empty name and a name that is already current. When no name is current, the map
	 * used so far is merged into the new one, so items added before a file was chosen carry over.
	 * Otherwise the current map is saved first and is not merged.
	 */
	public final void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0)
					switchCache(filename, true);
				else
				{
					saveCurrent();
					switchCache(filename, false);
				}
			}
			else switchCache(filename, false);
		}
	}
	
	/**
	 * These accessors return an empty item, false or an empty string while no map is held, as
	 * after onDestroy.
	 */
	public final CacheItem getCacheItem(String filePath)
	{
		return (cache != null ?
			cache.getItem(filePath) : CacheItem.empty());
	}
	
	public final boolean containsItem(String filePath)
	{
		return (cache != null ? cache.contains(filePath) : false);
	}
	
	public final boolean isCached(String filePath)
	{
		return (cache != null ? cache.isCached(filePath) : false);
	}
	
	public final String getFilePath(String filePath)
	{
		return (cache != null ? cache.getFilePath(filePath) : "");
	}
	
	public final String getCacheKey(String filePath)
	{
		return (cache != null ? cache.getKey(filePath) : "");
	}
	
	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getDirectory() : "");
	}
	
	/**
	 * The setters do nothing while no map is held.
	 */
	public final void setItemStatus(String filePath, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setState(filePath, status);
	}
	
	public final void setItemSize(String filePath, int size)
	{
		if (cache != null)
			cache.setSize(filePath, size);
	}
	
	public final void setItemStateWithSize(String filePath, int size, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setSizeAndState(filePath, size, state);
	}
	
	public final void setItemFlag(String filePath, boolean flag)
	{
		if (cache != null)
			cache.setFlag(filePath, flag);
	}
	
	//Preloading and downloading
	
	public final void startLoadAndMerge(String filename)
	{
		// Skips names marked not found and the current name. Otherwise it starts a loader with
		// MERGE_AND_DELETE, whose LOADED reply folds the current map into the loaded one, makes it
		// active and deletes the file.
		if (filename.length() > 0 &&
			!isMarkedNotFound(this, filename) &&
			!filename.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.BelvoBex.extra.FILENAME", filename);
			intent.putExtra("com.BelvoBex.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	/**
	 * Registers the map under the name and records the change time the save will cover before
	 * starting the saver as a foreground service.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 &&
			cache != null && !filename.equals(savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			saverIntent.putExtra("com.BelvoBex.extra.FILENAME", filename);
			savingChangeTime = lastChangeTime;
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	private void saveIfModified()
	{
		if (isModified())
		{
			startSaving(currentFileName, cache);
		}
	}
	
	/**
	 * Returns true when the URI is already pending, is cached with its file present, or its
	 * download starts. Returns false with no map, with an empty URI, or when CachePrefs.isAllowed
	 * is false. A cached item whose file is gone falls through and is downloaded again.
	 */
	public final boolean startDownload(String filePath, boolean overwrite, boolean autoplay, PendingIntent playPending)
	{
		if (isPendingDownload(filePath))
			return true;
		
		if (cache != null && filePath != null && filePath.length() > 0)
		{
			// With overwrite set, the existing file is ignored and downloaded again.
			if (!overwrite && cache.isCached(filePath))
			{
				String cachePath = cache.getFilePath(filePath);
				if (new File(cachePath).exists())
				{
					// The item is marked READY and nothing is downloaded, so no notification is
					// started.
					cache.setState(filePath, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(filePath, cachePath);
					return true;
				}
			}
			if (CachePrefs.isAllowed())
			{
				cache.setState(filePath, CacheItem.CacheState.QUEUED);
				// Ensure cache directory is created.
				new File(cache.getDirectory()).mkdirs();
				String cachePath = cache.createPath(filePath);
				// Register downloading target path
				cache.setPath(filePath, cachePath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
				downloaderIntent.putExtra("com.BelvoBex.extra.TO_PATH", cache.getFilePath(filePath));
				// The downloader is asked for audio types, and text/html responses are rejected
				// further below.
				downloaderIntent.putExtra("com.BelvoBex.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", autoplay);
				// The current cache name is attached, so the receiver can tell whether a reply
				// belongs to the active map.
				downloaderIntent.putExtra("com.BelvoBex.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// Set the timestamp for download request
				downloaderIntent.putExtra("com.BelvoBex.extra.TIMESTAMP", System.currentTimeMillis());
				if (playPending != null)
					downloaderIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playPending);
				downloaderIntent.putExtra("com.BelvoBex.extra.OVERWRITE", overwrite);
				ArrayList<String> dontWantMimeTypes = new ArrayList<String>();
				dontWantMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.BelvoBex.extra.UNACCEPTABLE_MIME_TYPES",
					dontWantMimeTypes);
				// The foreground notification is started and activeDownloads is incremented only
				// for a download that is started, whose terminal broadcast decrements it again.
				startForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
				// Marking the URI pending lets the terminal broadcast release the foreground
				// count, and makes repeat requests return early.
				startService(downloaderIntent);
				addPendingDownload(filePath);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the state and releases the foreground count.
	 */
	public final void cancelDownload(final String filePath)
	{
		if (cache != null && filePath != null && filePath.length() > 0)
		{
			CacheItem.CacheState cacheState = cache.getState(filePath);
			if (cacheState == CacheItem.CacheState.QUEUED ||
				cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.BelvoBex.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
				// Set the timestamp for download cancellation request
				cancelIntent.putExtra("com.BelvoBex.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.BelvoBex.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Plain download: no overwrite, no autoplay, no PendingIntent.
	 */
	public final boolean download(String filePath)
	{
		return startDownload(filePath, false, false, null);
	}
	
	/**
	 * Returns true once deletion is allowed and the item is cached, even when the path is empty or
	 * the delete later fails; the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFromCache(final String filePath)
	{
		if (cache != null && filePath != null && filePath.length() > 0)
		{
			if (CachePrefs.isAllowed() && cache.isCached(filePath))
			{
				final String cachePath = cache.getFilePath(filePath);
				if (cachePath != null && cachePath.length() > 0)
				{
					// The file is deleted asynchronously, and the map is updated in the callback
					// only on success.
					if (new File(cachePath).exists())
					{
						new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public final void onResult(boolean success)
							{
								if (success)
								{
									cache.setFlag(filePath, false);
									cache.setState(filePath, CacheItem.CacheState.READY);
									broadcastDeleted(filePath, cachePath);
								}
								else broadcastErrorMessage(filePath,
									getString(R.string.unable_to_delete_file, cachePath));
							}
						}).execute(cachePath);
					}
					else
					{
						// The file is already gone, so the item is reset directly and no broadcast
						// is sent.
						cache.setFlag(filePath, false);
						cache.setState(filePath, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	//AudioCacheUpdater receiver
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
		 * current one; KEY is the source URI and PATH the local file.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BelvoBex.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.KEY");
				if (filePath != null && filePath.length() > 0)
				{
					String cachePath = intent.getStringExtra("com.BelvoBex.extra.PATH");
					// Autoplay starts here only when the download receiver kept the AUTOPLAY
					// extra. A cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.BelvoBex.extra.AUTOPLAY", false))
					{
						PendingIntent playPending = intent.getParcelableExtra("com.BelvoBex.extra.AUTOPLAY_INTENT");
						if (playPending != null)
						{
							try
							{
								playPending.send();
							}
							catch (PendingIntent.CanceledException canceled)
							{}
						}
					}
					// Only a download still pending here releases the foreground count; any other
					// download is only announced.
					if (isPendingDownload(filePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(filePath, cachePath);
						// The last active download saves the map if it changed and removes the
						// notification; clamping guards against extra decrements.
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(filePath, cachePath);
					}
				}
			}
			else if ("com.BelvoBex.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel or error reply only releases the pending entry and the foreground
				// count; no broadcast is sent.
				String filePath = intent.getStringExtra("com.BelvoBex.extra.KEY");
				if (filePath != null && filePath.length() > 0)
				{
					if (isPendingDownload(filePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.BelvoBex.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.KEY");
				if (filePath != null && filePath.length() > 0)
				{
					if (isPendingDownload(filePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	//FileDownloader receiver
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Events are applied when the download was requested under the current cache name, or when
		 * the active map already holds the URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String serviceFileName = intent.getStringExtra("com.BelvoBex.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (serviceFileName != null &&
				serviceFileName.equals(currentFileName));
			
			if ("com.BelvoBex.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 &&
					(isCurrentCache || cache.contains(filePath)))
				{
					String cachePath = intent.getStringExtra("com.BelvoBex.extra.TO_PATH");
					cache.setState(filePath, CacheItem.CacheState.DOWNLOADING);
					// The URI is added to the pending set, so the later terminal event for it is
					// treated as pending.
					addPendingDownload(filePath);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.BelvoBex.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.BelvoBex.extra.FROM_URI", filePath);
					downloadingIntent.putExtra("com.BelvoBex.extra.TO_PATH", cachePath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.BelvoBex.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0)
				{
					if (isCurrentCache || cache.contains(filePath))
					{
						String cachePath = intent.getStringExtra("com.BelvoBex.extra.TO_PATH");
						// The flag and DOWNLOADED state are set before autoplay fires, so the
						// player can see the finished item.
						cache.setFlag(filePath, true);
						cache.setState(filePath, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.BelvoBex.extra.AUTOPLAY", false))
						{
							PendingIntent playPending = intent.getParcelableExtra("com.BelvoBex.extra.AUTOPLAY_INTENT");
							if (playPending != null)
							{
								try
								{
									playPending.send();
								}
								catch (PendingIntent.CanceledException canceled)
								{}
							}
						}
						// Read before the URI is removed below, since isPendingDownload would be
						// false afterwards.
						boolean wasPendingDownload = (isCurrentCache ||
							isPendingDownload(filePath));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(filePath, cachePath);
						if (wasPendingDownload)
						{
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					
					// Downloads for another cache file are recorded by AudioCacheUpdater
					
					if (!isCurrentCache)
					{
						// A download requested under another cache name is passed to
						// AudioCacheUpdater with all original extras, plus the name, KEY and PATH,
						// so it can be recorded in that file.
						String cachePath = intent.getStringExtra("com.BelvoBex.extra.TO_PATH");
						if (cachePath != null && serviceFileName != null &&
							!serviceFileName.isEmpty() && !filePath.isEmpty() && !cachePath.isEmpty())
						{
							Intent intent1 = new Intent("com.BelvoBex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								intent1.putExtras(intent.getExtras());
							// When the current map took the download above, it has already started
							// the autoplay, so the updater's reply must not start it again.
							if (cache.contains(filePath))
								intent1.removeExtra("com.BelvoBex.extra.AUTOPLAY");
							intent1.putExtra("com.BelvoBex.extra.AUDIO_CACHE_FILENAME", serviceFileName);
							intent1.putExtra("com.BelvoBex.extra.KEY", filePath);
							intent1.putExtra("com.BelvoBex.extra.PATH", cachePath);
							ContextCompat.startForegroundService(AudioCacheService.this, intent1);
						}
					}
				}
			}
			else if ("com.BelvoBex.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 &&
					(isCurrentCache || cache.contains(filePath)))
				{
					// Missing byte counts default to zero.
					long progressBytes = intent.getLongExtra("com.BelvoBex.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.BelvoBex.extra.TOTAL_BYTES", 0);
					String cachePath = intent.getStringExtra("com.BelvoBex.extra.TO_PATH");
					// Shows only the last path segment. Example: "/data/cache/a.mp3" gives
					// "a.mp3"; a backslash is searched only when there is no slash.
					String fileName = "";
					if (cachePath != null)
					{
						fileName = cachePath;
						int pos = cachePath.lastIndexOf('/');
						if (pos < 0) pos = cachePath.lastIndexOf('\\');
						if (pos >= 0)
							fileName = cachePath.substring(pos + 1);
					}
					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.BelvoBex.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 &&
					(isCurrentCache || cache.contains(filePath)))
				{
					// The state is set even when the download is not pending, so the map always
					// reflects the cancellation.
					cache.setState(filePath, CacheItem.CacheState.CANCELLED);
					if (isCurrentCache || isPendingDownload(filePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.BelvoBex.FileDownloader.broadcast.ERROR".equals(action))
			{
				String filePath = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 &&
					(isCurrentCache || cache.contains(filePath)))
				{
					cache.setState(filePath, CacheItem.CacheState.ERROR);
					String errorString = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
					// Sends the downloader's message when present, and a generic error otherwise.
					if (errorString != null && errorString.length() > 0)
						broadcastErrorMessage(filePath, errorString);
					else broadcastError();
					if (isCurrentCache || isPendingDownload(filePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(filePath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	//~Preloading and downloading
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Applies loader replies. Plain loads only affect the current name and the load in
		 * progress; merge-and-delete loads fold another file's map into the active one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BelvoBex.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// The map registered under the other name absorbs the active map's items,
					// becomes active and is registered under the current name. The other file is
					// then deleted, marked not found and removed from the registry, so it is never
					// merged twice.
					if (intent.getBooleanExtra("com.BelvoBex.extra.MERGE_AND_DELETE", false))
					{
						if (filename != null && filename.length() > 0 &&
							!filename.equals(currentFileName))
						{
							// With no map registered under that name, the reply is ignored.
							AudioCacheMap otherCache = getCache(filename);
							if (otherCache != null)
							{
								if (otherCache != null)
								{
									otherCache.deleteListener = deleteListener;
									otherCache.statusListener = statusListener;
									if (otherCache != cache && cache != null)
										otherCache.merge(cache);
									cache = otherCache;
									putCache(currentFileName, cache);
								}
								File cacheFile = getFileStreamPath(filename);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) new FileDeleteTask(new FileDeleteTask.Callback()
								{
									@Override
									public final void onResult(boolean success) {}
								}).execute(cacheFilePath);
								markNotFound(AudioCacheService.this, filename);
								if (caches != null && filename.length() > 0)
									caches.remove(filename);
								// Stamped so the merged map counts as modified and is saved later.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFileName))
					{
						// Reattaches this service's listeners to the map registered under the name
						// and merges in the active map if they differ.
						switchCache(filename, true);
						if (filename.equals(pendingFileName))
							pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.BelvoBex.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				// Only the load in progress is reported cancelled; stale replies are ignored.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.BelvoBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.BelvoBex.extra.MERGE_AND_DELETE", false);
				// A merge source that has no file is marked, so startLoadAndMerge skips it from
				// then on; a plain load reports an error only for the name it is loading.
				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.BelvoBex.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.BelvoBex.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are not reported.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Each terminal saver reply for the save in progress clears savingFileName and starts any
		 * pending load; only SAVED advances lastSaveTime.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BelvoBex.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Uses the snapshot taken when the save started, not the current time, so
					// changes made during the save stay unsaved.
					lastSaveTime = savingChangeTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.BelvoBex.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.BelvoBex.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null)
						if (pendingFileName.length() > 0)
						{
							loadFile(pendingFileName);
							pendingFileName = "";
						}
				}
			}
			else if ("com.BelvoBex.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null)
						if (pendingFileName.length() > 0)
						{
							loadFile(pendingFileName);
							pendingFileName = "";
						}
				}
			}
			else if ("com.BelvoBex.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.BelvoBex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null)
						if (pendingFileName.length() > 0)
						{
							loadFile(pendingFileName);
							pendingFileName = "";
						}
				}
			}
		}
	}
}
