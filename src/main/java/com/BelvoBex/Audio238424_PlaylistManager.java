/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers such as isLoadingOrExpanding can query progress
 * from any ContextWrapper. A load stores its result in the static loadedPlaylist. An expand later
 * reads that playlist, builds a fuller one from four string-array resources, replaces it and may
 * save it. Cancel intents are acted on in onStartCommand, which marks the active loader or
 * expander cancelled so the worker sees it after its current step.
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

public class Audio238424_PlaylistManager extends IntentService {
	/**
	 * Loader or saver for the current job, replaced by each load and save; onDestroy and
	 * onStartCommand read it from outside the worker thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_PREFIX = "com.BelvoBex.Audio238424.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //1000 * 60 * 60 * 24 (1 day)
	/**
	 * Never reset once a CANCEL intent sets it, so later loads and expands handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance: loads and expands write it, while expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio238424_PlaylistManager() {
		super("Audio238424_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, setting STALE, NOT_FOUND
	 * or ERROR_LOADING; a cancelled load leaves the status for onHandleIntent to set. Example:
	 * with a max age of 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
	 * limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(null == playlistFile)
			return playlist;
		try {
			// Taken before load, so the time spent reading the file does not count toward the age.
			final long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				final long ageMillisecs = nowMillisecs - playlistFile.timestamp;
				// A negative age means a timestamp later than now, which is also treated as stale.
				if(maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);
			} else if(playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the same prefs file and "STATUS" key that writeStatus writes, giving UNKNOWN until any
	 * status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains("STATUS"))
			out = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return out;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A running save is left to finish, while a pending or running load or expand is marked
	    // cancelled.
	    if(status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    if(null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
	    	playlistExpander.cancel();
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		Playlist playlist;
		if(null == intent)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// Set first so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because a cancel can arrive through onStartCommand while
			// loadPlaylist runs; this overwrites whatever status the load left.
			if(cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(null == playlist) {
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if(null != playlist) {
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so a receiver calling getLoadedPlaylist gets the new
				// playlist.
				setLoadedPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean success = true;
			// Expanding works on the last loaded playlist; with none there is nothing to expand.
			final Playlist basicPlaylist = loadedPlaylist;
			if(null == basicPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = basicPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent; the four arrays are passed
			// together to expand.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename still passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			playlist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylist.id);
				return;
			} else {
				if(null == basicPlaylist)
					success = false;
				else {
					final Resources res = getResources();
					if (res == null) {
						success = false;
					 } else {
						playlistExpander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
						if(null != playlistExpander) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the basic playlist's settings so the expanded playlist keeps
							// its folder, owner, source, shuffle and repeat modes.
							playlistExpander.folder = basicPlaylist.folder;
							playlistExpander.ownerClassName = basicPlaylist.ownerClassName;
							playlistExpander.source = basicPlaylist.source;
							playlistExpander.shuffleMode = basicPlaylist.shuffleMode;
							playlistExpander.repeatMode = basicPlaylist.repeatMode;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel during expand wins even if a playlist was built, giving
			// CANCELLED_EXPANDING.
			if(null != playlistExpander && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(success && null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notified with the expanded playlist, not the basic one.
				AudioService.onPlaylistExpanded(playlist);
				if(null != playlist) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the basic one before the broadcast and any
					// save.
					setLoadedPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Saving runs on the same worker thread, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds, the expanded playlist if an expand has
			// finished.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader that writes the file, then broadcasts saved or error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if(null == playlistFile) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted value in step; the persisted copy is what readStatus
	 * returns to other callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if(null != prefs) {
			editor = prefs.edit();
			if(null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every caller passes a playlist id as trackId, which is why it goes under EXTRA_PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String trackId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(null != trackId)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, trackId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != playlistFile)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(null != playlistExpander)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
