/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * builds it, EXPAND rebuilds the loaded playlist from four string-array resources, and SAVE writes
 * the loaded playlist to a file. Each step records a PlaylistStatus both in the status field and
 * in private SharedPreferences, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts. The built playlist is kept in a static field
 * that later EXPAND and SAVE intents read, so a LOAD or setLoadedPlaylist must come first. CANCEL
 * is handled in onStartCommand on the main thread by flagging the running loader or expander.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237001_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.BelvoBex.Audio237001.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or write them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion; once set, it stays
	 * set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the built playlist outlives this service instance, which IntentService stops once
	 * its queue is empty; EXPAND and SAVE start from it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio237001_PlaylistManager() {
		super("Audio237001_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a running load; a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio237001_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file's timestamp
		// never makes a playlist loaded this way stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Reads the value persistStatus stores under the same preferences name and key, falling back
	 * to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.BelvoBex.Audio237001.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These predicates read the persisted status, not the field, so any component with a context
	 * can call them, even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails or is stale; the status then
	 * says which.
	 */
	private Playlist loadPlaylist(String playlistFilep,
			long playlistMaxAge) {
		Playlist playlist = null;
		// Kept in the field so that a CANCEL arriving during the load can reach this loader from
		// onStartCommand.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request
				// rather than from when reading ended.
				long t0millis = System.currentTimeMillis();
				loader.load(this, playlistFilep);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a positive max age, a file older than that age, or one
					// whose time lies in the future, is stale and not built.
					long tNmillis = loader.timestamp;
					long ageMillis = t0millis - tNmillis;
					// Example: with playlistMaxAge 86400000, a file stamped 5000 ms before t0 has
					// age 5000 and is built. A file stamped 100000000 ms before is STALE. A future
					// stamp gives a negative age and is STALE too.
					if (playlistMaxAge <= 0 || (ageMillis >= 0 && ageMillis <= playlistMaxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any path that does not reach a successful save ends in ERROR_SAVING and an error broadcast.
	 * That includes a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilep) {
		if (playlist != null &&
				playlistFilep != null && !"".equals(playlistFilep)) {
			status = PlaylistStatus.SAVING;
			persistStatus("STATUS", status);
			// Wraps the playlist in a loader that does the writing, and keeps it in the field;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilep);
				status = PlaylistStatus.SAVED;
				persistStatus("STATUS", status);
				broadcastPlaylistSaved(playlistFilep);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		persistStatus("STATUS", status);
		broadcastError(playlistFilep, null);
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so
	 * LOAD, EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			int fileResId = 0;
			int titleResId = 0;
			int descResId = 0;
			int typeResId = 0;
			String filename;
			Resources resources;
			long playlistMaxAge = 0;
			Playlist instance = null;
			boolean saveAfter = false;
			String playlistId = null;
			
			if (ACTION_LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				persistStatus("STATUS", status);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default of 86400000 ms applies; createLoadIntent always
				// sets 0 instead.
				playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);
				if (filename != null && !"".equals(filename)) {
					instance = loadPlaylist(filename, playlistMaxAge);
					// Cancellation from any of the three sources wins over the result, so a
					// playlist already built is dropped rather than published.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						persistStatus("STATUS", status);
						broadcastError(filename, null);
					} else {
						// status here is what loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and the receiver gets it in EXTRA_STATUS.
						if (instance == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else if (instance != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getLoadedPlaylist
							// sees the new playlist.
							loadedPlaylist = instance;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, instance.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					status = PlaylistStatus.ERROR_LOADING;
					persistStatus("STATUS", status);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				persistStatus("STATUS", status);
				// EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist; without one
				// it goes straight to ERROR_EXPANDING.
				instance = loadedPlaylist;
				if (instance != null) {
					playlistId = instance.id;
					fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// saveAfter is read unless the filename is the empty string; it decides
					// whether the rebuilt playlist is written afterwards.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// The expanded playlist is built into a local and published
					// only once the expansion has succeeded.
					Playlist rebuilt = null;
					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						persistStatus("STATUS", status);
						broadcastError(null, instance.id);
						return;
					} else if (instance != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(instance.id, instance.title);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descs = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typeResId);
								// The expanded playlist keeps the folder, owner, source and modes of the current one.
								expander.folder = instance.folder;
								expander.ownerClassName = instance.ownerClassName;
								expander.source = instance.source;
								expander.shuffleMode = instance.shuffleMode;
								expander.repeatMode = instance.repeatMode;
								rebuilt = expander.expand(files, titles, descs,
										types).build();
							}
						}
					}
					// An expansion cancelled meanwhile is reported as cancelled,
					// not as a result.
					if (expander != null && expander.isCancelled())
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						persistStatus("STATUS", status);
						broadcastError(null, playlistId);
					}
					else if (rebuilt != null) {
						status = PlaylistStatus.EXPANDED;
						persistStatus("STATUS", status);
						AudioService.onPlaylistExpanded(rebuilt);
						if (rebuilt != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist means a following SAVE or EXPAND works on
							// the expanded playlist.
							loadedPlaylist = rebuilt;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, rebuilt.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving here moves the persisted status on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(rebuilt, filename);
						}
					}
					else {
						status = PlaylistStatus.ERROR_EXPANDING;
						persistStatus("STATUS", status);
						broadcastError(null, playlistId);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					persistStatus("STATUS", status);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Written here as well because savePlaylist only sets SAVING after its argument
				// checks pass.
				status = PlaylistStatus.SAVING;
				persistStatus("STATUS", status);
				instance = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(instance, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super, so CANCEL is also queued and later reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows,
	 * and readStatus sees it.
	 */
	private void persistStatus(String property, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.BelvoBex.Audio237001.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(property, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * EXTRA_STATUS carries the current status field, so callers set the failure status first. A
	 * null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
