/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send an ACTION_* intent;
 * onHandleIntent dispatches to loadPlaylist, the expander or savePlaylist, while onStartCommand
 * and onDestroy, running on the main thread, flag running work as cancelled. Progress is kept in
 * the status field and, through commit(), in private shared preferences, so static helpers such as
 * isExpanding can read it without a service instance. The static currentPlaylist links the
 * actions: a load sets it, an expand reads and replaces it, and a save writes it out.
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

public class Audio237003_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the persisted status under the key STATUS; getPrefix returns the
	 * same text followed by a dot.
	 */
	public static final String PREFS_NAME = "com.BelvoBex.Audio237003.PlaylistManager";

	static final String ACTION_LOAD =
		"com.BelvoBex.Audio237003.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"com.BelvoBex.Audio237003.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"com.BelvoBex.Audio237003.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
		"com.BelvoBex.Audio237003.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME =
		"com.BelvoBex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
		"com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only for ACTION_EXPAND, and only when the filename extra is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell why
	 * a request ended.
	 */
	static final String EXTRA_STATUS =
		"com.BelvoBex.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.BelvoBex.Audio237003.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR =
		"com.BelvoBex.Audio237003.PlaylistManager.broadcast.ERROR";


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the rest of this service instance, so later load and expand
	 * requests it handles report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept after an expand finishes; a later load also reports cancellation when this expander was
	 * cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to preferences; broadcasts send its name and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy act on whichever ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public Audio237003_PlaylistManager() {
		super("Audio237003_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio237003_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled, failed nor stale; every other
	 * path returns null with the reason left in status, except cancellation, which leaves LOADING
	 * for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStartedTimeInMilliseconds = System.currentTimeMillis();
				loader.load(this,filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age runs from when this load started back to the loader's stored timestamp: with
				// a max age of 86400000 ms and a playlist saved 90000000 ms earlier, the age
				// exceeds the limit and STALE is set. A negative age, a timestamp later than the
				// start, also counts as stale.
				final long playlistAgeInMilliseconds = loadStartedTimeInMilliseconds - loader.timestamp;
				if (maxAgeInMilliseconds > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// The audio service learns of the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass; a missing file is reported as NOT_FOUND, not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored text is always a constant's name
	 * written by setStatus, which valueOf needs.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
			contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return preferences != null && preferences.contains("STATUS") ? PlaylistStatus.valueOf(preferences.getString("STATUS",defaultValue.name())) : defaultValue;
	}

	/**
	 * Static, so it outlives each intent and service instance within the process; set by a
	 * successful load or expand, read by expand and save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	private static Playlist currentPlaylist;

	/**
	 * These helpers read the persisted status, so any component with a ContextWrapper can query
	 * progress, and they report whatever was last committed.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws
	 * IOException, it ends with ERROR_SAVING and an error broadcast naming the filename, which may
	 * be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While status is SAVING, onDestroy leaves this loader alone instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	public static String getPrefix() {
		return "com.BelvoBex.Audio237003.PlaylistManager.";
	}

	/**
	 * Updates the field and the persisted copy together, so broadcasts and the static helpers
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(Audio237003_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(Audio237003_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every outcome path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load still pending or running is marked cancelled, but a save in progress is spared by
		// the SAVING check.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel reaches work already running
		// on the worker thread; the intent still goes to super and is queued, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports the load from its start.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long staleThresholdInMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, staleThresholdInMillis);
				// Cancellation outranks any result, including a flag left by an earlier expander;
				// the playlist is then neither stored nor announced.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// The status extra carries whichever reason loadPlaylist recorded, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist left by an earlier load or expand; with none
				// it fails with ERROR_EXPANDING and no playlist id.
				final Playlist collapsedPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (collapsedPlaylist != null) {
					final String collapsedPlaylistID = collapsedPlaylist.id;

					// Missing ids default to 0, and each id must name a string array, since
					// getStringArray throws Resources.NotFoundException otherwise.
					final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; the save is then attempted and ends in
					// ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources resources = null;
					// A cancel that arrived before expansion began stops here, before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					}
					else if (collapsedPlaylist != null &&
						(resources = getResources()) != null &&
						(expander = new Playlist.PlaylistExpander(
							collapsedPlaylist.id, collapsedPlaylist.name
						)) != null
					) {
						final String[] filesArray = resources.getStringArray(filesResID);
						final String[] titlesArray = resources.getStringArray(titlesResID);
						final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
						final String[] trackTypesArray = resources.getStringArray(trackTypesResID);
						// The expanded playlist keeps the collapsed one's id, name, folder, owner,
						// source, shuffle and repeat modes, while track data comes from the four
						// resource arrays.
						expander.folder = collapsedPlaylist.folder;
						expander.ownerClassName = collapsedPlaylist.ownerClassName;
						expander.source = collapsedPlaylist.source;
						expander.shuffleMode = collapsedPlaylist.shuffleMode;
						expander.repeatMode = collapsedPlaylist.repeatMode;
						expandedPlaylist = expander.expand(
							filesArray, titlesArray, descriptionsArray, trackTypesArray
						).build();
					}

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistID);
					}
					else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed on here; currentPlaylist is
							// replaced with it further down.
							AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast =
								new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Audio237003_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the broadcast, so status moves on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and writes whatever currentPlaylist holds, ending
				// in ERROR_SAVING when it is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// ignored (/ handled separately in onStartCommand())
			}
		}
	}
}
