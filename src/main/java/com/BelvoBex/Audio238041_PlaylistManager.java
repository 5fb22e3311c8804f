/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in the instance field and also commits it to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. onHandleIntent dispatches on the intent action, then reports results through local
 * broadcasts whose actions begin with getPrefix(). The static currentPlaylist holds the most
 * recently loaded or expanded playlist, and later expand and save requests work on it. Cancel
 * requests are handled in onStartCommand on the main thread, which is why the fields the worker
 * thread checks are volatile.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio238041_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand before the
	 * intent reaches the worker queue.
	 */
	private static final String ACTION_SAVE = "com.BelvoBex.Audio238041.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.BelvoBex.Audio238041.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.BelvoBex.Audio238041.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.BelvoBex.Audio238041.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries the status name in the ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private static final String EXTRA_ACK_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";

	/**
	 * Names the preferences file and is also the root of every broadcast action through getPrefix.
	 */
	private static final String PREFS_NAME = "com.BelvoBex.Audio238041.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker thread; nothing here clears it, so it stays
	 * set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept here so that onStartCommand and onDestroy can
	 * cancel the one in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio238041_PlaylistManager() {
		super(Audio238041_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check applies
	 * only when the max age is above 0. A load intent without this extra gets the 24-hour default
	 * in onHandleIntent instead.
	 */
	static Intent createLoadIntent (Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238041_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure or staleness, with the status set for each case except
	 * cancellation, which the caller turns into CANCELLED_LOADING. For example, with maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms before the request, the age exceeds the limit,
	 * so the status becomes STALE and null is returned. A timestamp in the future gives a negative
	 * age and is also treated as stale.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load is not reported as an error even if it also failed.
				if (!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				long age = millis - loader.timestamp;
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not the name of a constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				String s = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	/**
	 * For example, the saved broadcast action becomes
	 * "com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_SAVED".
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once. Here the error broadcast may
		// carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is persisted on every change, so the static queries see each transition, not just
	 * the final one.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	private void broadcastSaved (String file) {
		Intent intent = new Intent();
		intent.setAction(Audio238041_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref (String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs == null) return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
    	if (editor == null) return;
    	editor.putString(key, status.name());
		// commit writes synchronously, so the stored status is up to date before the broadcast
		// that follows it.
		editor.commit();
	}

	private void broadcastError (String file, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio238041_PlaylistManager.getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell which stage failed from the status, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_ACK_STATUS, status.name());
		if (file != null) intent.putExtra(EXTRA_FILENAME, file);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand request can end in a save.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager is ready before
		// the first broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress. An active
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same Service, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24L*3600000L is 86,400,000 ms, or 24 hours, and is used only when the intent has
				// no max-age extra.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*3600000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// This check runs after loading, because loadPlaylist returns null both for a
					// cancelled load and a failed one. Any cancellation signal overrides the
					// status that loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentSaved = new Intent();
								intentSaved.setAction(Audio238041_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
								intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intentSaved.putExtra(EXTRA_FILENAME, filename);
								intentSaved.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentSaved);
							}
						} else {
							// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(Audio238041_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra(EXTRA_ACK_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist playlist2 = null;
					String playlistId = playlist.id;
					// The four resource ids default to 0 when absent. Resources.getStringArray
					// throws NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both the flag and a non-empty filename are required. A null filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = this.getResources();
						if (res != null) {
							// The expander gets the id and name, and then the folder, owner,
							// source, shuffle and repeat settings are copied over, so the expanded
							// playlist keeps the original's settings.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expansion is detected here, after expand
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before the broadcast is sent.
						// The expanded playlist then replaces currentPlaylist.
						AudioService.onPlaylistExpanded(playlist2);
						if (playlist2 != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(Audio238041_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist2;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist2, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again on success, or ERROR_SAVING when currentPlaylist
				// or the filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
