/*
 * Runs playlist loading, expansion from resource arrays and saving as queued background work, one
 * intent at a time, and reports each outcome as an in-process broadcast. Each step records a
 * PlaylistStatus both in the status field and in shared preferences. That lets the static
 * isLoading, isSaving and isExpanding queries answer any component without a reference to the
 * service. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE
 * later read, and AudioService is told when a playlist loads fresh or expands. Cancellation
 * arrives on the main thread through onStartCommand and reaches the worker through the volatile
 * cancelled flag and the loader or expander it cancels.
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

public class Audio236271_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers of the static accessors; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread. cancelled is never cleared, so every later intent handled
	 * by the same instance still sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// broad cast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio236271_PlaylistManager() {
		super("Audio236271_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.BelvoBex.Audio236271.PlaylistManager.";
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, c, Audio236271_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return result;
	}
	
	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so a caller waiting on either
	 * treats an expansion as busy.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/** Reads the last status stored in the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper c) {
		
		// UNKNOWN is returned when the key was never written. Stored values come only from
		// saveStatus, which writes enum names, so valueOf parses them back.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (p != null) {
			if (p.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	private static final String ACTION_LOAD = "com.BelvoBex.Audio236271.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.BelvoBex.Audio236271.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.BelvoBex.Audio236271.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.BelvoBex.Audio236271.PlaylistManager.action.CANCEL";
	private static final String PREFS_NAME = "com.BelvoBex.Audio236271.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	

	private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Keeps the in-memory status, used by onDestroy and the broadcasts, in step with the persisted
	 * copy that the static queries read.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(STATUS_KEY, s);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit is synchronous, so the status is stored before the broadcast that usually
				// follows is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Failure and cancellation paths share this one action. Receivers tell the cause apart by the
	 * STATUS extra, which carries the status set just before, for example CANCELLED_LOADING or
	 * ERROR_SAVING.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent result = new Intent();
		
		result.setAction(Audio236271_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra(Audio236271_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			result.putExtra(Audio236271_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			result.putExtra(Audio236271_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(result);		
	}

	/** Called in the main thread when this service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can reach work that
		// onHandleIntent is still busy with. The CANCEL intent itself is still queued by super and
		// then ignored there.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service also leads to onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// a save in progress is left to finish
		
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;

		// onHandleIntent is called in a different thread.
		
		if (intent != null) {
			action = intent.getAction();
			
			/// LOAD
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day. createLoadIntent always
				// sets 0, which lifts the limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				// A null or empty name fails at once with ERROR_LOADING, before any loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Checked after loading, so a cancel that arrived mid-load reports
				// CANCELLED_LOADING. Any playlist loadPlaylist still produced is then neither
				// broadcast nor made current.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						 (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);

					return;
				} else {
					// A null playlist arrives here with the status loadPlaylist left, such as
					// STALE, NOT_FOUND or ERROR_LOADING, and that status rides in the broadcast.
					// Example: a limit of 86400000 and a file stamped two days earlier gives an
					// age of 172800000, so the status is STALE.
					broadcastPlaylistNotLoaded(filename);
					
					return;
				}
			}
			
			///// EXPAND
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = getCurrentPlaylist();
				
				// Expansion builds on the current playlist, so without one it fails as
				// ERROR_EXPANDING.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				String oldPlaylistId = oldPlaylist.id;					
				Playlist newPlaylist = null;				
				
				// Each id names a string array resource, and the four arrays are passed together
				// to the expander.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean qSaveAfterExpanding = false;
				
				// The save flag is read only when the filename is not the empty string.
				if (!"".equals(filename)) {
					qSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, qSaveAfterExpanding);
				}
								
				// A cancel that arrived before expansion began is reported without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist == null) {
					newPlaylist = null;
				} else {
					Resources r = getResources();
					
					if (r != null) {
						// Stored in the field before use so onStartCommand and onDestroy can
						// cancel it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// These settings are copied from the old playlist, while the
							// constructor above takes its id and name.
							playlistExpander.folder = oldPlaylist.folder;
							playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
							playlistExpander.source = oldPlaylist.source;
							playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
							
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;						
					}
				}
				
				// A cancelled expander overrides any result, so that result is neither made
				// current nor broadcast.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylistId);
					return;
				}
				
				if (newPlaylist != null) {
					// The status becomes EXPANDED before AudioService is told and before the
					// broadcast. A following save moves it on to SAVING, then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// let the service know the playlist was expanded
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						// broadcast new playlist
						Intent result = new Intent();
						
						result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The new playlist replaces the current one before the broadcast goes out,
						// so a receiver calling getCurrentPlaylist finds the id it was sent.
						currentPlaylist = newPlaylist;
						
						result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(result);
					}
						
					if (qSaveAfterExpanding) {
						// Saves under the same filename extra that came with the EXPAND request.
						savePlaylist(newPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, oldPlaylistId);
				}
			}				
			
			///// SAVE
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist oldPlaylist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// savePlaylist reports a missing current playlist or filename as ERROR_SAVING.
				savePlaylist(oldPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		
		result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Makes the playlist current before broadcasting its id and filename; a null playlist sends
	 * nothing.
	 */
	private void broadcastPlaylistLoaded(String filename,
			Playlist playlist) {

		if (playlist != null) {
			// broadcast new playlist
			Intent result = new Intent();
			
			result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(result);
		}		
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stored in the field so a cancel from onStartCommand or onDestroy reaches the load in
		// progress.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (playlistLoader != null) {

			try {
				// now is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// If the loader was cancelled, no status is set here and the caller sees LOADING or
				// the earlier status; a loader error sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					
					// A limit of 0 or less accepts any age; otherwise the age must lie between 0
					// and the limit inclusive. Example: a limit of 86400000 and a timestamp one
					// hour old gives 3600000, which is FRESH. A timestamp in the future gives a
					// negative age and is STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the service
						AudioService.onPlaylistLoaded(result);							
					} else {
						setStatus(PlaylistStatus.STALE);
					}						
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist oldPlaylist, String filename) {
		// if filename is null or empty or the playlist is null, there's an error
		if (oldPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field while the status is SAVING, so onDestroy leaves this save to
		// finish.
		playlistLoader = new Playlist.PlaylistLoader(oldPlaylist);
		
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}		
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent result = new Intent();
		
		result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(result);
	}
}
