/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records the current step as a PlaylistStatus in
 * shared preferences, which other components poll through readStatus and the is* helpers. A load
 * stores its result in the static currentPlaylist; a later expand reads and replaces it, and a
 * save writes it to a file. A cancel skips the queue: onStartCommand sets a flag and cancels the
 * active loader or expander before the queued job checks the flag. onDestroy cancels a loader or
 * expander still in progress but leaves a save alone.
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

public class Audio236276_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.BelvoBex.Audio236276";
	private static final String ACTION_LOAD =
			"com.BelvoBex.Audio236276.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.BelvoBex.Audio236276.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.BelvoBex.Audio236276.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.BelvoBex.Audio236276.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PREFIX =
			"com.BelvoBex.Audio236276.PlaylistManager.broadcast.";
	private static final String EXTRA_FILENAME =
			"com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS =
			"com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME =
			"com.BelvoBex.Audio236276.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. This is the maximum age used when a load intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Written by the worker thread in setStatus and read on the main thread in onDestroy, so it is
	 * volatile. The same value is also stored in preferences for other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load and also the one for a save. It is volatile so that a cancel on
	 * the main thread sees the instance the worker last created.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives each service instance between jobs. Load and expand set it;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent on the main thread and checked by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Audio236276_PlaylistManager() {
		super("Audio236276_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 * The 24-hour default applies only to intents built without this extra.
	 */
	static Intent createLoadIntent(final Context context,
	                               final String filename) {
		final Intent loadIntent =
				new Intent((ACTION_LOAD), null, context,
						Audio236276_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onDestroy() {
		// Cancels the loader only when status is not SAVING, a loader exists, and it is pending or
		// running, so a save in progress is allowed to finish.
		if (! (status == PlaylistStatus.SAVING ||
				playlistFile == null ||
				! (playlistFile.isPending() || playlistFile.isRunning()))) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loaded and is young enough; AudioService is told
	 * first. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status left unchanged when the load was cancelled.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before loading, so a file's age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() ||
						playlistFile.hasFailed()) {
				/*
				 * loading has been cancelled or is in error
				 */
					if (! playlistFile.isCancelled()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE with no playlist. With a
					// positive max age, a timestamp in the future gives a negative age and is also
					// STALE.
					final long fileAge = now - playlistFile.timestamp;
					if (maxAgeMilliseconds <= 0L ||
							(fileAge >= 0L &&
									fileAge <= maxAgeMilliseconds)) {
						playlist = playlistFile.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
				// A cancelled load leaves errorStatus null, so status stays LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (errorStatus != null) {
					setStatus(errorStatus);
				}
            }

		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				final String statusName =
						preferences.getString(
								KEY_STATUS,
								PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is stored before the filename is checked, so anyone polling sees LOADING
				// at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
						intent.getLongExtra(MAX_AGE_MILLISECS,
								MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load because a cancel can arrive while it
					// runs. It is reported as an ERROR broadcast whose status is
					// CANCELLED_LOADING.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist that was not cancelled means STALE, NOT_FOUND or
						// ERROR_LOADING, and the status name in the extra tells receivers which
						// one.
						if (playlist == null) {
							final Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(
									BROADCAST_PREFIX +
									"PLAYLIST_NOT_LOADED");
							notLoadedBroadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(
									notLoadedBroadcast);
						} else if (playlist != null) {
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(
									BROADCAST_PREFIX +
										"PLAYLIST_LOADED");
							loadedBroadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist =
							playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME,
									filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist =
						currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldPlaylistId =
							loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int fileListResourceId =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					final int titleListResourceId =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					final int descriptionListResourceId =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypeListResourceId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					// Saving after expansion needs the flag set and a filename extra that is not
					// the empty string.
					final boolean saveAfterExpanding =
							! "".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
									intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								loadedPlaylist !=
								null ? loadedPlaylist.id : null);
						return;
                    } else {
                        final Resources resources = getResources();
                        if (loadedPlaylist != null && resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                // The caller must supply all four ids. getStringArray throws
                                // Resources.NotFoundException for an id that matches no array,
                                // such as the default 0.
                                final String[] fileList = resources
                                        .getStringArray(fileListResourceId);
                                final String[] titleList = resources
                                        .getStringArray(titleListResourceId);
                                final String[] descriptionList = resources
                                        .getStringArray(
                                                descriptionListResourceId);
                                final String[] trackTypeList = resources
                                        .getStringArray(trackTypeListResourceId);
                                // Copies these settings from the loaded playlist so the expanded
                                // playlist keeps its folder, owner, source and play modes.
                                playlistExpander.folder = loadedPlaylist.folder;
                                playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                                playlistExpander.source = loadedPlaylist.source;
                                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                expandedPlaylist =
                                        playlistExpander
                                            .expand(fileList,
                                                titleList,
                                                descriptionList,
                                                trackTypeList)
                                            .build();
                            }
                        }
                    }
					// The expander can be cancelled during expand by onStartCommand or onDestroy.
					// Failures and cancellations are reported with the id from before expansion.
					if ((playlistExpander != null &&
							playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and currentPlaylist is
						// replaced, so a later save writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(
									BROADCAST_PREFIX +
										"PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist =
							expandedPlaylist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(
									expandedBroadcast);
						}
						// The save runs inside this same job, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,
									intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this job runs, which may have come
				// from an earlier load or expand.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(final Playlist playlistToSave,
	                          final String savedPlaylistFilename) {
		if (playlistToSave == null ||
				savedPlaylistFilename == null ||
				"".equals(savedPlaylistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedPlaylistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses playlistFile for the save. A cancel intent marks this loader CANCELLED too,
			// but onDestroy skips it while status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this,
							savedPlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(savedPlaylistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savedPlaylistFilename, null);
				}
			}
		}
	}

	/**
	 * Sets the in-memory value and the stored one. commit writes synchronously, so a readStatus
	 * call right after this sees the new status.
	 */
	private void setStatus(final PlaylistStatus statusToSet) {
		status = statusToSet;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PREFIX +
				"PLAYLIST_SAVED");
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}

	private void saveStatus(final String key,
	                        final PlaylistStatus value) {
		SharedPreferences preferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
	                            final String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_PREFIX + "ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at the moment of sending, so each caller sets the error status
		// before calling this.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	/**
	 * The returned value begins every action and broadcast name this class defines.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Counts EXPANDING as loading as well.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Counts EXPANDING as saving as well.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
