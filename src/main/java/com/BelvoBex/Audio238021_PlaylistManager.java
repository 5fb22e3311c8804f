/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so the
 * static query helpers can report progress without a service instance. Results go out as local
 * broadcasts carrying the status, filename or playlist id. The loaded or expanded playlist is kept
 * in the static currentPlaylist and handed to AudioService, and expand and save work from it, so a
 * successful load must come first. A cancel intent is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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
 * 
 */
public class Audio238021_PlaylistManager extends IntentService {
	/**
	 * Shared by the four action strings and returned by getActionPrefix.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.BelvoBex.Audio238021.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL_PLAYLIST_LOADING = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only by the expand action, and ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = "com.BelvoBex.Audio238021.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";
	
	/**
	 * Extras below are public because receivers of the broadcasts read them.
	 */
	public static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * When absent, the load action falls back to 24 hours; zero or a negative value turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String SHARES_PREFERENCES_FILE_NAME = "com.BelvoBex.Audio238021.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";

	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, change its state while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives a single service instance; set after a load or expand
	 * succeeds and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a cancel intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status; updateStatus keeps it equal to the stored one.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;

	private LocalBroadcastManager broadcastManager;

	public Audio238021_PlaylistManager() {
		super("Audio238021_PlaylistManager");
	}
	
	/**
	 * Reads the stored status, so callers holding only a context can ask whether the service is
	 * busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
		
	/**
	 * Returns UNKNOWN when nothing was stored yet; stored values come from name(), so valueOf maps
	 * them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences sp = context.getSharedPreferences(
				SHARES_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, DEFAULT_STATUS.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast sent after it,
	 * and a receiver calling readStatus sees it.
	 */
	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARES_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}		
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PLAYLIST_MANAGER_PREFIX;
	}
	
	/**
	 * Builds the intent to pass to startService; the path travels in the filename extra.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio238021_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		
		// A zero max age disables the playlist file age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise null with the status STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING
	 * on cancellation. Example: max age 86,400,000 and a file timestamp one hour before now gives
	 * age 3,600,000, so FRESH; a timestamp after now gives a negative age and STALE unless the max
	 * age is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(Audio238021_PlaylistManager.this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
						
					long playlistFileAge = now - loader.timestamp;
					
					if (maxAgeMillisecs <= 0
							|| playlistFileAge >= 0
								&& playlistFileAge <= maxAgeMillisecs) {

						playlist = loader.createPlaylist(Audio238021_PlaylistManager.this);
						
						updateStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before onHandleIntent stores it as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or null or empty filename ends in ERROR_SAVING and an error broadcast with
	 * no write attempted. The save loader is stored in the loader field, and onDestroy leaves it
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {
					loader.save(Audio238021_PlaylistManager.this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();

					updateStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored value stay equal.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A save in progress is allowed to finish; a pending or running load is marked cancelled,
		// and a running expansion is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Stored before the file is read so isLoadingOrExpanding reports true during the
				// load.
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						// By default set the playlist max age to 24 hours 
						86400000L);

				if (filename != null && !"".equals(filename)) {				
					Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);

					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING through the error broadcast even when a playlist came
					// back.
					if (cancelled 
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()
							) {

						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						return;
					} else {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} 
				} else {
					// A missing or empty filename fails at once without touching the loader.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				
				// Expansion starts from the last loaded playlist; with none, the error broadcast
				// carries neither filename nor id.
				playlist = currentPlaylist;

				if (playlist != null) {
					// Playlist was loaded, expand it
					final String playlistId = playlist.id;
					
					
					// Each missing resource id extra reads as 0.
					final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not the empty string.
					final boolean savePlaylistAfterExpanding = 
							!"".equals(saveToFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled) {
	
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, playlist.id);
							return;

						} else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
	
									// The expander copies the id, name, folder, owner, source,
									// shuffle and repeat modes, so the expanded playlist keeps the
									// original's settings.
									expander = new Playlist.PlaylistExpander(
											playlist.id, playlist.name);
	
	
									if (expander != null) {
										// Playlist was parsed, expand it 
	
										String[] files = resources.getStringArray(resFilesId);
										String[] titles = resources.getStringArray(resTitlesId);
										String[] descriptions = resources.getStringArray(resDescriptionsId);
										String[] trackTypes = resources.getStringArray(resTrackTypesId);
										expander.folder = playlist.folder;
										expander.ownerClassName = playlist.ownerClassName;
										expander.source = playlist.source;
										expander.shuffleMode = playlist.shuffleMode;
										expander.repeatMode = playlist.repeatMode;

										// The four arrays are passed in the same order as the four
										// resource extras.
										expandedPlaylist = 
												expander.expand(files, titles, descriptions, trackTypes)
												.build();
									}
								}
							}
						}
						// Checked after expand returns, so a cancel during expansion wins over its
						// result.
						if (expander != null && expander.isCancelled()) {

							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, playlistId);
							return;
						} else {

							if (expandedPlaylist != null) {

								updateStatus(PlaylistStatus.EXPANDED);

								// AudioService gets the expanded playlist before it replaces the
								// unexpanded one as the current playlist.
								AudioService.onPlaylistExpanded(expandedPlaylist);

								if (expandedPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
									// The expanded playlist replaces the loaded one before
									// receivers are told.
									currentPlaylist = expandedPlaylist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									
									broadcastManager.sendBroadcast(broadcastIntent);
								}

								// The save runs on the same worker thread after the broadcast,
								// moving the status on to SAVING and then SAVED or ERROR_SAVING.
								if (savePlaylistAfterExpanding) {

									savePlaylist(expandedPlaylist, saveToFilename);
								}
							} else {

								updateStatus(PlaylistStatus.ERROR_EXPANDING);
								
								broadcastError(null, playlistId);
							}
						}
					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current, loaded or expanded.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Always carries the current status; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Cancels the actions currently happening in other threads
	 * 
	 * @see Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the base class queues the intent, so a cancel reaches a
		// load or expansion already running on the worker thread; stopSelf then leads to
		// onDestroy, which cancels again.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
				
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();	
				}
				// stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
