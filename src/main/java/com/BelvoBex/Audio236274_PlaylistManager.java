/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent sends LOAD, EXPAND and
 * SAVE intents to loadPlaylist, the expander and savePlaylist, and reports each outcome as a local
 * broadcast. Every phase change goes through setStatus, which keeps the volatile status field and
 * a STATUS entry in private SharedPreferences in step, so the static readStatus helpers can answer
 * from any ContextWrapper. EXPAND and SAVE both work on the static currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread, where it raises the cancel flag and stops the service.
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
 * An {@link IntentService} that loads, expands and saves playlists
 * in the background and broadcasts the results.
 */
public class Audio236274_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last phase passed to setStatus; volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and not reset anywhere here, so after that
	 * every later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the current load or save, so that onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * getCurrentPlaylist and setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio236274_PlaylistManager() {
		super("Audio236274_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the preferences are unavailable or no STATUS has been stored yet, so
	 * callers get an answer even before the service has ever run.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			cw.getSharedPreferences("com.BelvoBex.Audio236274.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusStr = preferences.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.BelvoBex.Audio236274.PlaylistManager.";
	}
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
     * extra would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context packageContext, String url) {
    	Intent intent = new Intent("com.BelvoBex.Audio236274.PlaylistManager.action.LOAD",
    									null, packageContext, 
    									Audio236274_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", url);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request can
     * itself end in savePlaylist.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every status change must go through here, or the field and the stored value that readStatus
     * callers see would disagree.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		storePreference(status);
	}
    
    /**
     * commit() writes synchronously, so the stored status is on disk before the broadcast that
     * follows. All callers run on the worker thread, so the wait does not block the UI.
     */
    private void storePreference(PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences("com.BelvoBex.Audio236274.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
    /**
     * Includes the current status name so receivers can tell which phase failed. The filename and
     * playlist id are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(intent);
		
	}
    
	/**
	 * Returns a playlist only when the load succeeds and is young enough. Otherwise it returns
	 * null and leaves the reason in status: ERROR_LOADING, NOT_FOUND or STALE. A plain cancel
	 * leaves LOADING in place, and onHandleIntent then turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String urlLocalFileOrResId, 
			long maxAgeMillisecs) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler == null) {
			return null;
		}
		try {
    		// Taken before the load, so the age below is measured from the moment this request
    		// started.
    		long timestamp = System.currentTimeMillis();
    		fileHandler.load(this, urlLocalFileOrResId);
    		//we might be cancelled
    		if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
    			if (fileHandler.hasFailed())
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			return null;
			}
    		// Example: with the default max of 86,400,000 ms, a loader timestamp two hours before
    		// the start gives 7,200,000, which passes and gives FRESH. A timestamp later than the
    		// start gives a negative age, which is STALE.
    		long loadAge = timestamp - fileHandler.timestamp;
    		// A max age of zero or less turns the age check off.
    		if (maxAgeMillisecs <= 0 || 
    				( loadAge >= 0 && loadAge <= maxAgeMillisecs ) ) {
    			playlist = fileHandler.createPlaylist(this);
    			this.setStatus(PlaylistStatus.FRESH);
    			// AudioService is notified here, before onHandleIntent checks for cancellation or
    			// sends any broadcast.
    			AudioService.onPlaylistLoaded(playlist);
			} else {
				this.setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast carrying the file name. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, 
			String fileName) {
		boolean saved = false;
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set before the loader starts, so onDestroy leaves a save in progress
			// running.
			this.setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlistToSave);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, fileName);
				saved = true;
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All the broadcast helpers rely on this being set, so they can only work after onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//if saving playlist we do not cancel the file handler
		if (this.status != PlaylistStatus.SAVING && fileHandler != null && 
				(fileHandler.isRunning() || fileHandler.isPending())) {
			fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.BelvoBex.Audio236274.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String urlLocalFileOrResId = 
				intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is 86,400,000 ms, one day; createLoadIntent
			// always sets it to 0.
			long maxAgeMillisecs = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 
													86400000L);
			// A missing or empty name is reported before any loader is created, so it never
			// reaches loadPlaylist.
			if (urlLocalFileOrResId == null || "".equals(urlLocalFileOrResId)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(urlLocalFileOrResId, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(urlLocalFileOrResId, maxAgeMillisecs);
			// Cancellation is checked after the load returns, so a playlist that did load is still
			// discarded, and not made current, if a CANCEL arrived in the meantime.
			boolean cancel = cancelled || (fileHandler != null && fileHandler.isCancelled()) 
										|| (expander != null && expander.isCancelled());
			if (cancel) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(urlLocalFileOrResId, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					final Intent intentPlaylistLoaded = new Intent();
					intentPlaylistLoaded.setAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Made current before the broadcast, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = loadedPlaylist;
					intentPlaylistLoaded.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", 
							urlLocalFileOrResId);
					intentPlaylistLoaded.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", 
												loadedPlaylist.id);
					broadcastManager.sendBroadcast(intentPlaylistLoaded);
				}
			} else {
				final Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				intentPlaylistNotLoaded.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", this.status.name());
				intentPlaylistNotLoaded.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", 
						urlLocalFileOrResId);
				broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
			}
		} else if ("com.BelvoBex.Audio236274.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// The intent carries no playlist; EXPAND always works on the static current one.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			int filesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
			// Saving needs both the SAVE_AFTER_EXPANDING flag and a file name other than the empty
			// string.
			boolean saveExpandedPlaylist = !"".equals(filename) && 
					intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist combined = null;
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] filesRes = resources.getStringArray(filesResId);
						String[] titlesRes = resources.getStringArray(titlesResId);
						String[] descriptionsRes = resources.getStringArray(descriptionsResId);
						String[] trackTypesRes = resources.getStringArray(trackTypesResId);
						// Copies the current playlist's folder, owner class, source, shuffle and
						// repeat settings onto the expander before it expands.
						expander.folder = playlistToExpand.folder;
						expander.ownerClassName = playlistToExpand.ownerClassName;
						expander.source = playlistToExpand.source;
						expander.shuffleMode = playlistToExpand.shuffleMode;
						expander.repeatMode = playlistToExpand.repeatMode;
						combined = expander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand or onDestroy while it runs; a
			// cancelled run is dropped even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (combined != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// This passes the combined playlist, which becomes current in the lines below.
				AudioService.onPlaylistExpanded(combined);
				
				if (combined != null) {
					final Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction("com.BelvoBex.Audio236274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT );
			    	currentPlaylist = combined;
			    	intentPlaylistExpanded.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", 
			    			combined.id);
					broadcastManager.sendBroadcast(intentPlaylistExpanded);
				}
				// The save runs after the EXPANDED broadcast, so receivers see the expansion
				// before any PLAYLIST_SAVED or save error.
				if (saveExpandedPlaylist) {
			    	savePlaylist(combined, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if ("com.BelvoBex.Audio236274.PlaylistManager.action.SAVE".equals(action)) {
			// With no current playlist, savePlaylist ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.BelvoBex.Audio236274.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		} 
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits for earlier
	 * intents to finish. This lets CANCEL reach a load or expand that is still in progress. The
	 * CANCEL intent is still passed to the base class and later reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null &&
			"com.BelvoBex.Audio236274.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if (fileHandler != null) {
    			fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
    			expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any expander still running or
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	
}
