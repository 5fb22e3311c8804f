/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in a private SharedPreferences file, so static helpers such as isLoading
 * can read progress from any ContextWrapper. A load stores its result in the static
 * currentPlaylist. Expand uses that playlist as its source and replaces it with the expanded one,
 * and save writes it out. A CANCEL intent is acted on in onStartCommand, on the main thread, by
 * setting volatile fields that the worker checks after loading or expanding.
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

public class Audio236275_PlaylistManager extends IntentService {

	private static final String class_PREFIX = "com.BelvoBex.Audio236275.PlaylistManager.";
	/**
	 * Private preferences file holding the last status under the key STATUS; written by saveStatus
	 * and read by getStatus.
	 */
	private static final String PlaylistManager_PREFS_FILENAME = "com.BelvoBex.Audio236275.PlaylistManager";

	private static final String ACTION_LOAD = "com.BelvoBex.Audio236275.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.BelvoBex.Audio236275.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.BelvoBex.Audio236275.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.BelvoBex.Audio236275.PlaylistManager.action.CANCEL";

	private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.BelvoBex.Audio236275.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistManager_BROADCAST_ERROR = "com.BelvoBex.Audio236275.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; it holds the last loader used for either loading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this class
	 * resets it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand and by
	 * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Max age 0 makes loadPlaylist skip the staleness test, so this intent accepts a saved file of
	 * any age.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio236275_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Reads the file through a fresh loader and returns a playlist only when the read succeeds and
	 * passes the age test; on success it also sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		try {
			if (loader != null) {
				// Taken before reading, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled read returns null and leaves the status to the caller; a failed read
				// returns null with ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) { updateStatus(PlaylistStatus.ERROR_LOADING); }
					return playlist;
				}

				// Example: maxAgeMillis 86400000 and a file saved 172800000 ms ago give age
				// 172800000 > 86400000, so STALE; a future timestamp gives a negative age and is
				// also STALE; a max age of 0 or less skips the test.
				long age = now - loader.timestamp;

				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.createPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key has been committed yet; works from any ContextWrapper, so
	 * code outside the service can poll progress.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PlaylistManager_PREFS_FILENAME, MODE_PRIVATE);

		if ((settings != null) && (settings.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() { return class_PREFIX; }

	public Audio236275_PlaylistManager() { super(Audio236275_PlaylistManager.class.getSimpleName()); }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is wrapped in a new PlaylistLoader, which also replaces
	 * the loader field, and written to filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step; broadcastError and the not-loaded broadcast
	 * read the field, so the status must be updated before they are sent.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call right afterwards sees the new value.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PlaylistManager_PREFS_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(PlaylistManager_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Both helpers count EXPANDING, so during an expand isLoading and isSaving both return true.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone; otherwise a pending or running load is
	 * marked cancelled, and a pending or running expansion is cancelled.
	 */
	@Override public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if(loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
	    }
		if ((expander != null) && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on a worker thread, so a LOAD, EXPAND or
	 * SAVE finishes before the next one starts.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel that arrived during the read overrides whatever status loadPlaylist set
				// and is reported as CANCELLED_LOADING through the error broadcast.
				if (cancelled || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				Intent notLoadedIntent = new Intent();
				
				notLoadedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn from the status why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by the last load, expand or setCurrentPlaylist; with
				// none it fails with ERROR_EXPANDING.
				Playlist source = currentPlaylist;

				if (source == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Each id defaults to 0 when absent, and all four are passed to getStringArray, so
				// the intent must name four string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the save extra set
				// savePlaylist still runs and reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;

				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else {
					if (source != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source's folder, owner class,
								// source, and shuffle and repeat modes.
								expander.folder = source.folder;
								expander.ownerClassName = source.ownerClassName;
								expander.source = source.source;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else { playlist = null; }
						}
						else { playlist = null; }
					}
					else { playlist = null; }
				}
				// A cancel during expansion wins over its result; the id captured before expanding
				// names the playlist in the error broadcast.
				if (((expander != null) && (expander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here, not the source one.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs only after the expanded broadcast, so receivers get EXPANDED before
						// any SAVED or save error.
						if (shouldSave) { savePlaylist(playlist, filename); }
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a load
	 * or expand is still running on the worker; the CANCEL is still queued, and onHandleIntent
	 * does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
