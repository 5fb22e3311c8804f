/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent action picks the branch in
 * onHandleIntent; loadPlaylist and savePlaylist do the file work through a PlaylistLoader, while
 * expansion builds a new playlist from string-array resources through a PlaylistExpander. Each
 * step records a PlaylistStatus both in a field and in a private preferences file, so the static
 * getStatus helpers can read progress from any context. The loaded or expanded playlist is kept in
 * a static field that the save action and the static accessors share.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238425_PlaylistManager extends IntentService {

	/**
	 * Set only after a successful load or expansion, and read by the save and expand actions and
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread cancels these helpers while
	 * onHandleIntent uses them on the worker thread. savePlaylist replaces the loader too, so it
	 * may hold a save rather than a load.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the load-fail reply send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 *  An IntentService must always have a constructor that calls the super constructor. The
	 *  string supplied is used to name the worker thread, which is important only for debugging.
	 */
	public Audio238425_PlaylistManager() {
		super(Audio238425_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist only when the file loaded without cancel or failure and is fresh
	 * enough. Other paths return null after setting STALE, NOT_FOUND or ERROR_LOADING, or, when
	 * cancelled, leave the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before loading so the age is measured from when the request started.
				long fileTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A loader that was cancelled during load returns null here without setting a status,
				// so the caller's own checks decide what gets broadcast. A failed loader sets
				// ERROR_LOADING first.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long playlistAge = fileTime - playlistLoader.timestamp;
				// A max age of 0 or less accepts any file. Otherwise, with the default of
				// 86,400,000 ms, a timestamp 90,000,000 ms old gives an age over the limit and
				// STALE; a timestamp in the future gives a negative age and is stale as well.
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					// The playlist is stale.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fileNotFound) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (null != errorStatus) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Sets SAVING, then SAVED or ERROR_SAVING, and always ends with either a saved broadcast or an
	 * error broadcast. A null playlist, or a null or empty filename, skips the write and reports
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see it, and the SAVING status keeps onDestroy
			// from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		PlaylistStatus status = saved? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		if (saved) {
			broadcastPlaylistSaved(filename);
		} else {
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every reply goes through this local manager, so broadcasts reach only receivers in this
		// app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed mid-load the loader is marked cancelled directly, but a
		// save in progress is left alone; a running or pending expansion is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 *  The IntentService calls this method from the default worker thread with
	 *  the intent that started the service. When this method returns, IntentService
	 *  stops the service, as appropriate. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// When the extra is absent the max age defaults to 24 * 3600 * 1000 =
					// 86,400,000 ms, one day.
					long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
					// A null or empty filename is rejected before any loader is created, so the
					// error broadcast carries ERROR_LOADING.
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxAge);
						// A cancelled loader makes this a cancelled load, so
						// this test must stay ahead of the null-playlist branch.
						if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
						) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (null == playlist) {
							// The status extra carries why loading gave no playlist, for example
							// STALE or NOT_FOUND.
							Intent reply = new Intent();
							reply.setAction(BROADCAST_LOAD_FAIL);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(reply);
						} else {
							if (null != playlist) {
								Intent reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only here on success, so
								// a failed load leaves the previous one in place.
								currentPlaylist = playlist;
								reply.putExtra(EXTRA_FILENAME, filename);
								reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(reply);
							}
						} 
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load must succeed first; with none
				// the request ends as ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (null == sourcePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured here so the cancel and error broadcasts below name the source
					// playlist.
					String playlistId = sourcePlaylist.id;
					// Each of the four extras is read as an array resource id; an absent extra
					// reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving then depends on the boolean
					// extra alone, and savePlaylist reports ERROR_SAVING for it.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander keeps the source id and name and copies its folder,
							// owner class name, source and play modes, so only the track list
							// changes.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != playlistExpander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.folder = sourcePlaylist.folder;
								playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
								playlistExpander.source = sourcePlaylist.source;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								expandedPlaylist = playlistExpander.expand(
										files, titles, descriptions, trackTypes
									).build();
							}
						}
					}
					// Checked before the result, so a cancel that arrives during expand is
					// reported as CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast and before any
						// save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(reply);
						}
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread after the expanded broadcast,
							// so receivers see it first and then a saved or error broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last successful load or expansion stored.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(reply);
	}

	/**
	 * Sends the current status name with every error; filename and playlist id are added only when
	 * given, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(reply);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while earlier work is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistLoader) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Counts an expansion as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Also true while expanding.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status from preferences, so it needs no service instance; with no stored value it
	 * returns UNKNOWN, otherwise the stored name is parsed with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;

		SharedPreferences pl_prefs = ctx.getSharedPreferences(PLAYLIST_PREFERENCE_FILENAME, MODE_PRIVATE);
		if (pl_prefs != null && pl_prefs.contains(STATUS_PREF_NAME)) {
			statusName = pl_prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences pl_prefs = getSharedPreferences(PLAYLIST_PREFERENCE_FILENAME, MODE_PRIVATE);
		if (pl_prefs != null) {
			SharedPreferences.Editor prefs_editor = pl_prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(pref, status.name());
				// commit writes synchronously, so a status is stored before the next step or
				// broadcast runs.
				prefs_editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}

	static final String PLAYLIST_PREFERENCE_FILENAME = "com.BelvoBex.Audio238425.PlaylistManager";
	static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Prefix for action and broadcast names only; the extras use a different prefix, so receivers
	 * should use these constants rather than build names.
	 */
	static public String getActionPrefix() {
		return "com.BelvoBex.Audio238425.PlaylistManager.";
	}
	
	static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static public final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_SAVE_AFTER_EXPANDING= "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

	static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast value ends in PLAYLIST_NOT_LOADED, not LOAD_FAIL, so receivers must match the
	 * constant.
	 */
	static public final String BROADCAST_LOAD_FAIL = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
