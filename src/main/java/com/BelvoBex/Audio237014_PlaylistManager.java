/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static readers can query progress from elsewhere. Load and
 * expand replace the static currentPlaylist, and save writes out currentPlaylist. A cancel request
 * is caught in onStartCommand on the main thread. It sets a flag and cancels the loader or
 * expander held in fields, and onHandleIntent checks these after the work returns.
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
public class Audio237014_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file; saveStatus and readStatus must use the same name for the
	 * status to round-trip.
	 */
	private static final String PREFERENCES_KEY = "com.BelvoBex.Audio237014.PlaylistManager";

	/**
	 * Request actions for onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand
	 * before it is queued.
	 */
	private static final String
			ACTION_LOAD = "com.BelvoBex.Audio237014.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.BelvoBex.Audio237014.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.BelvoBex.Audio237014.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.BelvoBex.Audio237014.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent back to listeners; each send site below decides which EXTRA_*
	 * values go with it.
	 */
	private static final String
			ACTION_PLAYLIST_LOADED = "com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = "com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_SAVED = "com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_SAVED",
			ACTION_PLAYLIST_EXPANDED = "com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			ACTION_ERROR = "com.BelvoBex.Audio237014.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name(), read from the status field at the moment of sending.
	 */
	private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; it applies only when a load intent lacks
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS //default playlist age before considered too old. 0 == no check
			= 24 * 60 * 60 * 1000; //24 hrs

	private static final String
			PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * running on the worker thread; savePlaylist reuses loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel request and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the new playlist, or null with the reason left in status. For example, with maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge, the status becomes STALE
	 * and null is returned. A timestamp in the future gives a negative age, which is also STALE,
	 * while maxAge 0 skips the check.
	 */
	private Playlist loadPlaylist(String pathOrUrl, long maxAge) { //maxAge = max age allowed in milliseconds
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long
						now = System.currentTimeMillis(),
						age;

				loader.load(this, pathOrUrl);

				// A cancelled load leaves status untouched here; the caller detects the cancel and
				// sets CANCELLED_LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					age = now - loader.timestamp;

					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller makes it current
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist); //informs the service that a new playlist is available
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); //TODO: more descriptive error messages!
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, or UNKNOWN when none was ever saved; valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				tempStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return tempStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as a form of loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus tempStatus = readStatus(contextWrapper);
		return ((tempStatus == PlaylistStatus.LOADING) || (tempStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus tempStatus = readStatus(contextWrapper);
		return ((tempStatus == PlaylistStatus.SAVING) || (tempStatus == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Max age 0 turns off the staleness check, so a load started through this intent never yields
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio237014_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Common prefix of every action string above, so a receiver can match all of them by prefix.
	 */
	public static String getActionPrefix() {
		return "com.BelvoBex.Audio237014.PlaylistManager.";
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio237014_PlaylistManager() {
		super("Audio237014_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must exist before any request is handled, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is flagged cancelled, but the loader is left alone while saving, so a
		// running save is not interrupted.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) && ((loader.isRunning() || loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if ((expander != null) && ((expander.isRunning() || expander.isPending())))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread ahead of the queue, so a cancel reaches work that is already
		// running. The intent is still passed on and is queued, and onHandleIntent does nothing
		// for it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to the same IntentService,
	 * but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself, so you should not call stopSelf().
	 *
	 * @param intent the incoming request to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//informs the calling activity of the result of the request

		if (intent != null) {
			// Comparing with emptyString lets both null and "" count as a missing file name.
			String
					action = intent.getAction(),
					emptyString =  "";

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist newPlaylist;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing name fails at once; broadcastError then omits the filename extra when
				// it is null.
				if ((fileName == null) || (emptyString.equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					newPlaylist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked after loadPlaylist returns and wins over any result,
					// whichever of the three flags is set.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) { //a playlist was created
							if (newPlaylist != null) {
								Intent bcIntent = new Intent();

								bcIntent.setAction(ACTION_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

								//sets new playlist as the current one
								currentPlaylist = newPlaylist;

								bcIntent.putExtra(EXTRA_FILENAME, fileName);
								bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(bcIntent);
							}
						} else { //no playlist was loaded
							Intent bcIntent = new Intent();

							bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing loaded, for example STALE, NOT_FOUND or
							// ERROR_LOADING as left by loadPlaylist.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(bcIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the playlist that is current when this request runs.
				Playlist
						expandedPlaylist = null,
						sourcePlaylist = currentPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each id defaults to 0, which names no resource, so callers must supply all
					// four arrays.
					int
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// With the flag set and a null name this is still true, and savePlaylist then
					// reports ERROR_SAVING; an empty name turns saving off.
					boolean saveAfterExpanding = ((! emptyString.equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// An earlier cancel skips expansion entirely and returns without any success
					// broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();

						if (resources == null) {
							expandedPlaylist = null;
						} else {
							String[]
									filePaths,
									titles,
									descriptions,
									trackTypes;

							// Stored in the field before expanding so a cancel can reach it while
							// expand runs.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
								filePaths = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the folder, owner, source and modes of the current one.
								expander.folder = sourcePlaylist.folder;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expander.source = sourcePlaylist.source;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								// The four arrays come from the given resources and are passed to
								// expand as one set.
								expandedPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled during expand, so this is checked
					// before trusting the result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Success sets EXPANDED, informs AudioService, makes the result
							// current and broadcasts its id; an optional save then moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist); //informs the service that a new playlist is available

							if (expandedPlaylist != null) {
								Intent bcIntent = new Intent();

								bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

								//sets new playlist as the current one
								currentPlaylist = expandedPlaylist;

								bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(bcIntent);
							}

							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						} else {
							// Reached when getResources returned null and no expansion was tried.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so no file name or id
					// can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the call; savePlaylist sets it again, or sets ERROR_SAVING
				// when input is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus from any component sees the new value once this
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Field first, then preferences; broadcasts read the field, and the static helpers read the
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);

	}

	/**
	 * Reports the current status field, so setStatus must come first for the broadcast to carry
	 * the right reason.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcIntent = new Intent();

		bcIntent.setAction(ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			bcIntent.putExtra(EXTRA_FILENAME, fileName);

		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(bcIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent bcIntent = new Intent();

		bcIntent.setAction(ACTION_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy sees this save loader, and
			// onDestroy skips it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
}
