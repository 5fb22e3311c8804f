/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from each intent's action, and reports each outcome as a local broadcast. The
 * static currentPlaylist is the shared state: a successful load or expand replaces it, and a save
 * writes whatever it holds. Every status change goes through setStatus, which also stores the
 * status name in shared preferences so readStatus and the isExpanding-style checks can report
 * progress to other components. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags the service and the active loader or expander; onHandleIntent checks those flags
 * once the blocking work returns.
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

public class Audio238415_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio238415_PlaylistManager() {
		super("Audio238415_PlaylistManager");
	}

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcaster;
    
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays set for the rest of this service instance's life.
	 */
	private volatile boolean 		cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it to
	 * fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader or expander of the job in progress is kept in a field so onStartCommand and
	 * onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;  
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Serves as the preferences file name and as the root of the action and broadcast names, e.g.
	 * ACTION_LOAD becomes "com.BelvoBex.Audio238415.PlaylistManager.action.LOAD".
	 */
	private static final String PREFS_NAME = Audio238415_PlaylistManager.class.getPackage().getName() + ".Audio238415.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extras use a different root without the Audio238415 part, e.g.
	 * "com.BelvoBex.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_PREFIX = Audio238415_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
	
	static final String 	ACTION_LOAD   	       		 = ACTION_PREFIX + "action.LOAD";
	static final String 	ACTION_EXPAND 	       		 = ACTION_PREFIX + "action.EXPAND";
	static final String 	ACTION_SAVE   	       		 = ACTION_PREFIX + "action.SAVE";
	static final String 	ACTION_CANCEL 	       		 = ACTION_PREFIX + "action.CANCEL";
	public static final String 	BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 	
	public static final String 	BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String 	BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_ERROR			     = BROADCAST_PREFIX + "ERROR";	
	
	static final String 	EXTRA_FILENAME			 	 = EXTRA_PREFIX + "FILENAME";
	static final String 	EXTRA_FILES_RES_ID 	 	 	 = EXTRA_PREFIX + "FILES_RES_ID";
	static final String 	EXTRA_TITLES_RES_ID	          = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String 	EXTRA_DESCRIPTIONS_RES_ID	  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String 	EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String 	EXTRA_SAVE_AFTER_EXPANDING 	 = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String 	EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String 	EXTRA_STATUS			 	 = EXTRA_PREFIX + "STATUS";	
	static final String 	EXTRA_MAX_AGE_MILLISECS   	 = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
	 * file of any age; intents without the extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
	    Intent i = new Intent(ACTION_LOAD, null, context, Audio238415_PlaylistManager.class);
	    i.putExtra(EXTRA_FILENAME, fileName);
	    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return i;
    }
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or older than maxAge;
	 * status is set in each of these cases except cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		long now;
		Playlist playlist = null;
		
	    this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null) {
	    	try {
				// The time is taken before loading starts, so the age is measured from the start
				// of this load.
				now = System.currentTimeMillis();			
				this.loader.load(this, fileName);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					playlist = null;
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge 86400000 and a file saved 90000000 ms earlier, age
					// exceeds maxAge and the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					long age = now - this.loader.timestamp;
					if ((maxAge > 0L) && (age < 0L || age > maxAge)) {
						// Too old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Not too old. Load it.				
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);			
						// AudioService receives the playlist before onHandleIntent replaces
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) { 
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
	 * Works from any ContextWrapper of this app because the private preferences file is shared by
	 * all of its components; returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// This key must match the one setStatus passes to saveStatus.
			String value = "STATUS";
			if (prefs.contains(value)) {				
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes in the package replace the playlist that ACTION_SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio238415_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist (e.g. a save before any load) or a null or empty name ends in
		// ERROR_SAVING plus an error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			// SAVING is set before the loader is stored, so onDestroy sees it and leaves this
			// loader alone.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}			
		}
	}

	/**
	 * Every transition updates both copies: the field used in broadcasts and the stored value read
	 * by readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);				
		
		this.localBroadcaster.sendBroadcast(intent);			
	}

	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
			    prefsEditor.putString(field, status.name());
			    // commit writes synchronously on the worker thread, so the new status can be read
			    // from preferences as soon as setStatus returns.
			    prefsEditor.commit();
		    }
		}
	}
	
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which stage failed from the status, e.g. a cancelled expand sends
		// CANCELLED_EXPANDING with a playlist id and no file name.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);			
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		this.localBroadcaster.sendBroadcast(intent);			
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // This must run before any intent is handled, since every broadcast method dereferences
        // localBroadcaster.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress; an expander is
		// cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, so they report the last status written, which outlives
	 * a single service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		
		boolean expandInProgress = false;
		PlaylistStatus status = Audio238415_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			expandInProgress = true;
		}
		
		return expandInProgress;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx){
		boolean loadInProgress = false;
		PlaylistStatus status = Audio238415_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadInProgress = true;
		}
		
		return loadInProgress;	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
 		boolean savingInProgress = false;
		PlaylistStatus status = Audio238415_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingInProgress = true;
		}
		
		return savingInProgress;
 	}	

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the load
				// blocks.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist;
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = this.loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked after the load returns and replaces any NOT_FOUND,
					// STALE or ERROR_LOADING status with CANCELLED_LOADING.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {			
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					// EXTRA_STATUS here carries the reason loadPlaylist set: NOT_FOUND, STALE or
					// ERROR_LOADING.
					if (playlist == null) {

						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						this.localBroadcaster.sendBroadcast(intent2);
					}
					else {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							Audio238415_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, fileName);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
							this.localBroadcaster.sendBroadcast(intent2);

						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; without one the result is
				// ERROR_EXPANDING with neither a file name nor an id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final Playlist playlist;
					String id = oldPlaylist.id;
					// All four array resource ids are required: a missing extra yields 0, and
					// getStringArray rejects that id by throwing Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off, but a null name still passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources res;
					if (this.cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if ((oldPlaylist == null) || (res = this.getResources()) == null) {
						playlist = null;
					}					
					else {
						// Set up expander.
						this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name); 
						if (this.expander == null) {
							playlist = null;
						}
						else {
							final String[] files;
							final String[] titles;
							final String[] descriptions;
							final String[] trackTypes;
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							this.expander.folder = oldPlaylist.folder;
							this.expander.ownerClassName = oldPlaylist.ownerClassName;
							this.expander.source = oldPlaylist.source;
							this.expander.shuffleMode = oldPlaylist.shuffleMode;
							this.expander.repeatMode = oldPlaylist.repeatMode;
							
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expansion discards the result, so currentPlaylist keeps the
					// old playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);					
							
							// Receives the expanded playlist; currentPlaylist is replaced only
							// after this call.
							AudioService.onPlaylistExpanded(playlist);
						
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								Audio238415_PlaylistManager.currentPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
								this.localBroadcaster.sendBroadcast(intent2);			
							}

							// The save runs after the EXPANDED broadcast, so the stored status
							// goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, fileName);
							}						
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist as it stands; if none is set, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio238415_PlaylistManager.currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already dealt with by onStartCommand.				
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request, so a cancel can reach a job that is still
	 * blocking the worker thread; stopSelf then leads to onDestroy, and the cancel intent is still
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist while the service is stopped.
	 */
	private static Playlist currentPlaylist;
}
