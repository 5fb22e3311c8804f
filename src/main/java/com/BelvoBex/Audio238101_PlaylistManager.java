/*
 * Loads, expands and saves playlists on the IntentService worker thread, taking one intent at a
 * time through onHandleIntent. A load stores its result in the static currentPlaylist; expand and
 * save then read that playlist. Every step records a PlaylistStatus through setStatus, both in a
 * volatile field and in SharedPreferences, so the static helpers can read the latest status from
 * any component. Results and failures go out as local broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach work that is already running.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio238101_PlaylistManager extends IntentService {
	/**
	 * Actions understood by onHandleIntent; CANCEL is the one acted on only in onStartCommand.
	 */
	private static final String ACTION_LOAD =         "com.BelvoBex.Audio238101.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =       "com.BelvoBex.Audio238101.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =         "com.BelvoBex.Audio238101.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =         "com.BelvoBex.Audio238101.PlaylistManager.action.CANCEL";
	/**
	 * Long extra: a value above 0 makes loads older than that many milliseconds stale, and 0 turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.BelvoBex.Audio238101.PlaylistManager";
	/**
	 * getActionPrefix can be called during static initialisation because
	 * PLAYLIST_MANAGER_PACKAGE_NAME is a compile-time constant, so the broadcast actions resolve
	 * to that name plus a dot.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Preferences key for the persisted status, in the preferences file named
	 * PLAYLIST_MANAGER_PACKAGE_NAME.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Static, so it outlives a single service instance; a load, an expand or setCurrentPlaylist
	 * sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	// Sends the result broadcasts to receivers inside this app
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;

	public Audio238101_PlaylistManager() {
		super("Audio238101_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check in loadPlaylist, so a playlist loaded through this
	 * intent is accepted at any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio238101_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null for stale, failed, cancelled or missing files; for a failure the reason is left
	 * in the status field, and for a success the playlist is also passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus status = null;
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With the default max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the age is too great, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also stale.
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistFile.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Only a failed load and the catch blocks set the local status; the success and stale
			// paths have already called setStatus.
			if (status != null) {
				setStatus(status);
			}
		}

		return playlist;
	}

	// Return status of last attempt to process playlist.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// Only storeStatus writes this key, using name(), so the stored string matches an enum
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, status.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if(playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persisting on every change lets readStatus, isExpanding and the other static checks see
	 * progress from outside this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so setStatus must run before this call for
	 * receivers to learn which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. A pending or running load is marked CANCELLED, and
		// the expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this method on its worker thread, so a long load or expand delays the
		// intents queued behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive during the load; when it does, the result is dropped and
					// CANCELLED_LOADING is reported instead of success.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						 if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
					  }
					}
					else {
						// loadPlaylist has already set the status, so EXTRA_STATUS carries the
						// reason, for example STALE or NOT_FOUND.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				final String playlistId;
				final String filename;
				final boolean saveAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				// The source is read once, so a later change to currentPlaylist cannot change this
				// expansion halfway through.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename with the
					// flag set still reaches savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				  if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						Resources resources;
						if (sourcePlaylist != null && (resources = getResources()) != null) {
							// A caller must supply all four ids as string-array resources; any
							// extra that is missing defaults to 0.
							int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = playlistBuilder;
								// The expanded playlist keeps the source playlist's folder, owner,
								// source, shuffle mode and repeat mode.
								builder.folder = sourcePlaylist.folder;
								builder.ownerClassName = sourcePlaylist.ownerClassName;
								builder.source = sourcePlaylist.source;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The expander may have been cancelled from onStartCommand while expand ran.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist, and receivers get its id.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						 Intent i = new Intent();
						 i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						 i.addCategory(Intent.CATEGORY_DEFAULT);
						 currentPlaylist = playlist;
						 i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						 broadcastManager.sendBroadcast(i);
				   }
					// The save runs only after the EXPANDED broadcast has been sent, so receivers
					// first see EXPANDED and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever currentPlaylist holds now, from the last load, expand or
				// setCurrentPlaylist call.
				setStatus(PlaylistStatus.SAVING);
				String specifiedFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, specifiedFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before any queued intent. This
		// lets a cancel set the flags that the running onHandleIntent checks, and stopSelf leads
		// to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
				  playlistBuilder.cancel();
				}
				stopSelf();
			}
	  }
	  // Every intent, including a cancel, is still passed to IntentService and queued;
	  // onHandleIntent ignores the cancel when it gets to it.
	  return super.onStartCommand(intent, flags, startId);
	}
}
