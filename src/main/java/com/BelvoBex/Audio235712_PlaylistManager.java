/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * branch by intent action. Progress is held in a volatile status field and copied into private
 * shared preferences, so the static readStatus helpers can check it from other components. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. A loaded or
 * expanded playlist is kept in a static field that expand and save work on, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand, which flags
 * the loader and expander that the worker polls.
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

public  class Audio235712_PlaylistManager extends IntentService {
	/**
	 * These actions select the branch in onHandleIntent, except AC_CANCEL, which is acted on in
	 * onStartCommand.
	 */
	private static final String AC_LOAD   = "com.BelvoBex.Audio235712.PlaylistManager.action.LOAD";
	private static final String AC_EXPAND = "com.BelvoBex.Audio235712.PlaylistManager.action.EXPAND";
	private static final String AC_SAVE   = "com.BelvoBex.Audio235712.PlaylistManager.action.SAVE";
	private static final String AC_CANCEL = "com.BelvoBex.Audio235712.PlaylistManager.action.CANCEL";

	/**
	 * The worker thread writes this, and onDestroy and broadcastError read it; volatile so those
	 * reads see the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker sets this when a load or save starts, and onStartCommand or onDestroy may mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only onStartCommand sets this; the worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Shared by all instances, this holds the last playlist loaded or expanded and is the input
	 * for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	public static final String ACTION_PLAYLIST_LOADED = "com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.BelvoBex.Audio235712.PlaylistManager.broadcast.ERROR";

	static final private String EX_FILENAME_MILLISEC = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final private String EX_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	static final private String EX_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	static final private String EX_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	static final private String EX_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final private String EX_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final private String EX_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	static final private String EX_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

	static final private String PREFS_NAME = "com.BelvoBex.Audio235712.PlaylistManager";
	/**
	 * Returned by getPrefsPrefix so other classes can build preference keys; this class itself
	 * writes only PREF_STATUS.
	 */
	static final private String PREFS_TERM = "com.BelvoBex.Audio235712.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	private static final String EX_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio235712_PlaylistManager() {
		super("Audio235712_PlaylistManager");
	}
	
	/**
	 * The maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(AC_LOAD, null, context, Audio235712_PlaylistManager.class);
		intent.putExtra(EX_FILENAME, filename);
		intent.putExtra(EX_FILENAME_MILLISEC, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the load is cancelled, fails, or finds the file too old
	 * or missing; every outcome except cancellation records a status. Age is now minus the
	 * loader's timestamp. With a one-day limit of 86400000, a file stamped 1000 ms ago passes,
	 * while one stamped two days ago, or with a future timestamp (a negative difference), is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist p = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		fileLoader = new Playlist.PlaylistLoader();
		
		if (fileLoader == null) {
			return null;
		}
		
		try {
			// The clock is read before the load, so the time spent loading is not added to the
			// age.
			long nowMS = System.currentTimeMillis();
			fileLoader.load(Audio235712_PlaylistManager.this, filename);
			
			// A cancelled load returns with no status change; onHandleIntent then sees the loader
			// cancelled and records CANCELLED_LOADING.
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				if (!fileLoader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			
			long timeDiffMS = nowMS - fileLoader.timestamp;
			
			if (maxAgeMilliSec > 0L && (timeDiffMS < 0L || timeDiffMS > maxAgeMilliSec)) {
				updateStatus(PlaylistStatus.STALE);
				return p;
			}
			p = fileLoader.createPlaylist(Audio235712_PlaylistManager.this);
			updateStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(p);
		}
		catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;			
		}
		catch (IOException e1) {
			e1.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		// UNKNOWN here means no exception was caught, and the try block has already recorded the
		// status.
		if (newStatus != PlaylistStatus.UNKNOWN) {
			updateStatus(newStatus);
		}

		return p;
	}

	/**
	 * Returns the status last committed by the service, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_TERM;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws, it
	 * records ERROR_SAVING and broadcasts an error. The return after success keeps that error path
	 * from running.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && (filename != null && !"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(p);
			if (fileLoader == null) {
				return;
			}
			try {
                fileLoader.save(Audio235712_PlaylistManager.this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change in this class goes through here, keeping the field and the stored copy
	 * in step.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EX_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows
	 * it.
	 */
	private void saveStatus(String valueName, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(valueName, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, which is
        // left alone; a pending or running expander is cancelled too.
        if (status != PlaylistStatus.SAVING &&
			fileLoader != null &&
			(fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
		}
		super.onDestroy();
	}

	/**
	 * The status name is always attached, but the filename and playlist id only when given, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EX_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EX_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EX_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (AC_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EX_FILENAME);
				// default maximum age is one day
				long maxAgeMilliSec = intent.getLongExtra(EX_FILENAME_MILLISEC, 86400000L);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					p = loadPlaylist(filename, maxAgeMilliSec);
				}
				// Checked after loading returns, so a cancel that arrives mid-load is reported as
				// CANCELLED_LOADING even if a playlist was built.
				if (cancelled ||
					fileLoader != null && fileLoader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (p != null) {
					if (p != null) {
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						setCurrentPlaylist(p);
						intent1.putExtra(EX_FILENAME, filename);
						intent1.putExtra(EX_PLAYLIST_ID, p.id);
						
						broadcastManager.sendBroadcast(intent1);
					}
					return;
				}
				else {
					Intent intent1 = new Intent();
					intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name gives receivers the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent1.putExtra(EX_STATUS, status.name());
					intent1.putExtra(EX_FILENAME, filename);
	                broadcastManager.sendBroadcast(intent1);
					return;
				}
			}
			else if (AC_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist p = null;
				// Copied once into a local so later writes to the static field do not change the
				// source of this expand.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// Each extra names a string array resource and defaults to 0 when absent; the
					// four arrays are passed to expand in this order.
					int filesResId = intent.getIntExtra(EX_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EX_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EX_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EX_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EX_FILENAME);
					// A null filename passes this test, so the flag then depends only on the
					// boolean extra, and savePlaylist would record ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) &&
									intent.getBooleanExtra(EX_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] audioTypes = r.getStringArray(trackTypesResId);
								// The expander copies the original's folder, owner, source,
								// shuffle and repeat modes so the expanded playlist keeps them.
								expander.folder = originalPlaylist.folder;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								expander.source = originalPlaylist.source;
								expander.shuffleMode = originalPlaylist.shuffleMode;
								expander.repeatMode = originalPlaylist.repeatMode;
								p = expander.expand(files, titles, descriptions, audioTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (p != null) {
							updateStatus(PlaylistStatus.EXPANDED);
	                        // AudioService is told first, then the expanded broadcast is sent,
	                        // then the optional save runs, so SAVED or ERROR_SAVING follows
	                        // EXPANDED.
	                        AudioService.onPlaylistExpanded(p);
							if (p != null) {
								Intent intent1 = new Intent();
								intent1.setAction(ACTION_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								intent1.putExtra(EX_PLAYLIST_ID, p.id);

								broadcastManager.sendBroadcast(intent1);
							}
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						}
						else { // p == null
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
				}
				// Reached only when there is no current playlist, so the error broadcast carries
				// neither filename nor id.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (AC_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whichever playlist is current from the
				// last load or expand.
				updateStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EX_FILENAME);

				savePlaylist(p, filename);

				return;
			}			
			else if (AC_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AC_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
