/*
 * Runs playlist work on the worker thread of an IntentService: it loads a playlist from a file,
 * expands the current playlist from four string-array resources, and saves a playlist to a file.
 * Each request moves a status through a series of states. setStatus keeps that status both in a
 * field and in shared preferences, so the static isLoading, isExpanding and isSaving queries can
 * read it without a service instance. Results go out as local broadcasts that carry the status,
 * filename or playlist id. The current playlist lives in a static field that loading and expanding
 * replace and that expanding and saving read. Cancel requests are caught in onStartCommand on the
 * main thread.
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

public class Audio238022_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile so each
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
     * to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Built anew for each expansion and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared, so once set it affects every later load and expand
     * handled by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance; load and expand store their results
     * here, and expand and save read from it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Every broadcast goes through this manager, so results are delivered only inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Request actions; ACTION_CANCEL takes effect in onStartCommand rather than in onHandleIntent.
     */
    static final String ACTION_LOAD = "com.BelvoBex.Audio238022.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.BelvoBex.Audio238022.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.BelvoBex.Audio238022.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.BelvoBex.Audio238022.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; ACTION_PLAYLIST_NOT_LOADED and ACTION_ERROR carry EXTRA_STATUS naming the
     * status that caused them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.BelvoBex.Audio238022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.BelvoBex.Audio238022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.BelvoBex.Audio238022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.BelvoBex.Audio238022.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.BelvoBex.Audio238022.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public Audio238022_PlaylistManager() {
        // The name given to the base class names the IntentService worker thread.
        super("Audio238022_PlaylistManager");
    }

    /**
     * Helper method to create an intent to start this service
     * for loading playlist from a local file.
     * 
     * @see IntentService
     * @param context The Context to create Intent in
     * @param filename Name of file to load playlist from
     * @return The Intent for starting the IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio238022_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check in loadPlaylist, whereas an intent
		// without this extra gets the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Loads the playlist from a file.
     * @param filename Name of the file to load
     * @param maxAgeMillisecs maximum age in milliseconds for accepting the
     * playlist. 0 means no maximum, playlist is considered fresh no matter how
     * old the file is
     * @return the loaded playlist, if the file exists and read successfully;
     * null otherwise 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// The clock is read before load, so the age compares the file's timestamp with the
				// moment the request started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that was cancelled without failing leaves the status at LOADING and
				// returns null; onHandleIntent then reports it as cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = currentTimeMillis - loader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 10 hours old, the age is
					// 36000000 and the playlist is fresh; a timestamp 25 hours old, or one later
					// than now so that the age is negative, sets STALE and returns null.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	        			// The audio service receives the playlist here, before onHandleIntent
	        			// broadcasts it.
	        			AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is kept apart from a read failure, so receivers of the not-loaded
				// broadcast see NOT_FOUND in the status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }

    /**
     * Returns the last status stored in the shared preferences.
     * @return The stored status, or UNKNOWN if none is stored.
     */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preference file and key that writeStatus uses; valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.BelvoBex.Audio238022.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result =  PlaylistStatus.valueOf(statusValue);
		}
		return result;
	}

	/**Returns the prefix for the actions and broadcasts of this service.
	 * @return The prefix for the actions and broadcasts of this service.
	 */
    public static String getActionPrefix() {
    	return "com.BelvoBex.Audio238022.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	// Lets other code replace the playlist that ACTION_EXPAND and ACTION_SAVE work on; no
    	// status is changed and nothing is broadcast.
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * Saves the playlist to the specified file.
     *
     * @param playlist Playlist to be saved.
     * @param filename File to save playlist into. 
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once; when the name is null the
		// error broadcast has no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, where onStartCommand may still mark it cancelled;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that queries the stored
                // status sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
			} catch (IOException ioex) {
				ioex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Every status change goes through here: the field feeds the broadcasts and the preference
		// feeds the static queries.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String valueName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.BelvoBex.Audio238022.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(valueName, value.name());
				// commit writes synchronously, so the new status is stored before the next
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status, so callers set the specific error status
        // before calling; filename and playlist id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the stored status is EXPANDING.
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is either LOADING or EXPANDING.
	 * @return true if the stored status is either LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every broadcast depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// a pending or running expansion is cancelled whatever the status.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so load, expand and
		// save never overlap within one instance.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // default maximum age: one day
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            Playlist loadedPlaylist;
	            // A null or empty filename never reaches the loader and is reported as
	            // ERROR_LOADING.
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            } else {
	            	loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Cancellation is checked first, so a cancel that arrives during loading wins
	            	// even if loadPlaylist returned a playlist.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            	} else {
		            	// The not-loaded broadcast carries the status that loadPlaylist set, such
		            	// as STALE, NOT_FOUND or ERROR_LOADING.
		            	if (loadedPlaylist == null) {
		            		Intent playlistNotLoadedIntent = new Intent();
		                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		        			playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
		            	} else {
		            		if (loadedPlaylist != null) {
			                    Intent playlistLoadedIntent = new Intent();
			                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The loaded playlist becomes the input for later expand and save
			                    // requests.
			                    currentPlaylist = loadedPlaylist;
			        			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			                    broadcaster.sendBroadcast(playlistLoadedIntent);
		            		}
		            	}
	            	}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // Expansion reads the static playlist, so a load or setCurrentPlaylist must come
	            // first or the request ends in ERROR_EXPANDING.
	            Playlist inputPlaylist = currentPlaylist;
	            Playlist expandedPlaylist= null;
	            if (inputPlaylist == null) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	            } else {
	            	String playlistId = inputPlaylist.id;
	                // Each array id defaults to 0 when its extra is missing, so callers must pass
	                // all four.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns off saving but a missing one does not: a null
	                // filename with the flag set reaches savePlaylist and ends in ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A cancel that arrived before this point stops the request before any
	            	// resource is read.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, inputPlaylist.id);
	        			return;
	                } else if (inputPlaylist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                	// Kept in the field so that onStartCommand and onDestroy can cancel it
		                	// while the expansion runs.
		                	expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
		                	if (expander != null) {
			                    String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		// The expanded playlist keeps the folder, owner, source and modes of the current one.
		                		expander.folder = inputPlaylist.folder;
		                		expander.ownerClassName = inputPlaylist.ownerClassName;
		                		expander.source = inputPlaylist.source;
		                		expander.shuffleMode = inputPlaylist.shuffleMode;
		                		expander.repeatMode = inputPlaylist.repeatMode;
		                		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
	                }
	                // A cancel during expansion is reported even if a playlist was built.
	                if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else {
		            	if (expandedPlaylist != null) {
			                setStatus(PlaylistStatus.EXPANDED);
	        			    // The audio service is notified with the expanded playlist.
	        			    AudioService.onPlaylistExpanded(expandedPlaylist);
		            		if (expandedPlaylist != null) {
			                    Intent playlistExpandedIntent = new Intent();
			                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The expanded playlist replaces the current one, so later save
			                    // and expand requests work on it.
			                    currentPlaylist = expandedPlaylist;
			                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                    broadcaster.sendBroadcast(playlistExpandedIntent);
		            		}
		                	// Saving runs after the expanded broadcast, so the status moves on
		                	// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		                	if (saveAfterExpanding) {
		                		savePlaylist(expandedPlaylist, filename);
		                	}
		            	} else {
		                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		            	}
	            	}
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null current playlist or a missing filename ends in ERROR_SAVING inside
	            // savePlaylist.
	            savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand().
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or expander while the worker thread is still busy with an earlier
            // request.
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
		// Every intent, cancel included, is passed on so the base class can queue it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
