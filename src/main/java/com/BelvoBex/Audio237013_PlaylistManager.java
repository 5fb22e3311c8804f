/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and keeps the result in a static current playlist shared by every request and by other
 * classes. Each step records a PlaylistStatus in a volatile field and in a private preferences
 * file, so the static helpers can report progress from any ContextWrapper without a service
 * instance. Outcomes are sent as in-process broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the status name. Expanding starts from the current playlist, so a load or an
 * earlier expand must have set it. A cancel intent is caught in onStartCommand on the main thread,
 * so it can flag and stop a loader or expander that the worker thread is still running.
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
 * <p>
 * An {@link IntentService} subclass that handles asynchronous processing on demand. Request
 * processing on a worker thread is controlled by intents sent to
 * {@link Context#startService(Intent)}.
 * </p>
 */
public class Audio237013_PlaylistManager extends IntentService {
	
	/**** Constants */
	
    private static final String PLAYLIST_MGR_PREFIX = "com.BelvoBex.Audio237013.PlaylistManager.";
    
    /**
     * Preference key shared by readStatus and writeStatus. The value is a PlaylistStatus name, so
     * it round-trips through valueOf.
     */
    final static String STATUS_KEY = "STATUS";
		
    // Intent for broadcasting playlist events
    final static String BROADCAST_ACTION_PLAYLIST_LOADED = 
    		PLAYLIST_MGR_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
    		PLAYLIST_MGR_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
    		PLAYLIST_MGR_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_ACTION_PLAYLIST_SAVED = 
    		PLAYLIST_MGR_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ACTION_PLAYLIST_MGR_ERROR = 
    		PLAYLIST_MGR_PREFIX + "broadcast.ERROR";

    // Extras for broadcasting playlist events
    final static String EXTRA_FILENAME =
            "com.BelvoBex.PlaylistManager.extra.FILENAME";    
    final static String EXTRA_PLAYLIST_ID =
            "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS =
            "com.BelvoBex.PlaylistManager.extra.STATUS";
    
	/**** Variables */
    
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field rather than a local so that a cancel or onDestroy on the main thread can
	 * reach the loader of the request in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared by this class. It is checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	
    /**
     * Assigned in onCreate. Every broadcast method dereferences it, so the broadcasts stay inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;
	
    /**** Service Constants */
    
    private static final String ACTION_LOAD = 
    		"com.BelvoBex.Audio237013.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    		"com.BelvoBex.Audio237013.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
    		"com.BelvoBex.Audio237013.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
    		"com.BelvoBex.Audio237013.PlaylistManager.action.CANCEL";

    // Default max age for playlist files, in milliseconds.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day (set 0 to force reload)
    
    // Extras for new requests
    private static final String EXTRA_FILES_RES_ID =
            "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    
    /**
     * Creates an intent that makes this service load a playlist file regardless of its age.
     */
	static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service class only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio237013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age test, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the playlist from the given file and returns it, or null if it could not be
     * loaded or is older than the given max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// The new loader replaces any earlier one in the field before loading begins, so a cancel
		// that arrives during the load marks this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); 
				// If the loader was cancelled without failing, no status is set here and null is
				// returned. onHandleIntent then sees the cancelled loader and reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calculate age
					long millisecs = now - loader.timestamp;
					// For example, with the default max age of 86,400,000 ms, a file 90,000,000 ms
					// old is STALE and null is returned. A negative age, which means the timestamp
					// lies in the future, is also STALE. A max age of 0 or less accepts any age.
					if (maxAgeMillisecs <= 0 || 
							millisecs >= 0 && millisecs <= maxAgeMillisecs) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        // Null covers stale, missing, failed and cancelled loads. The status field says which one
        // it was.
        return playlist;
    }

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast, and writes nothing. Otherwise it moves through SAVING to either SAVED plus a
	 * saved broadcast, or ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is reused for saving. While the status is SAVING, onDestroy leaves this
		// loader alone, so a save is not cut off.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast to receivers in this process
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
        	
	/**
	 * Static, so callers with no service instance can query the last persisted status. It returns
	 * UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs = 
        		w.getSharedPreferences("com.BelvoBex.Audio237013.PlaylistManager", Context.MODE_PRIVATE);
        if (mPrefs != null && mPrefs.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(
        			mPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	public static String getPrefix() {
		return PLAYLIST_MGR_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updating the field and the preferences together keeps this instance and readers of
	 * readStatus in agreement.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Writes to the same preferences file that readStatus opens. commit finishes before this
	 * method returns, so the next readStatus already sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences mPrefs = 
            getSharedPreferences("com.BelvoBex.Audio237013.PlaylistManager", Context.MODE_PRIVATE);        
        if (mPrefs != null) {
        	SharedPreferences.Editor editor = mPrefs.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();	// commit() for synchronous write, apply() for async
            }
        }        
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The extra holds the current status name, so receivers can tell which kind of failure
	 * occurred. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_MGR_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// =================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio237013_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio237013_PlaylistManager");
    }

	/**
	 * These checks rely only on the persisted status, so they work from any component and for any
	 * process that shares the preferences file.
	 */
	static boolean isExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before onHandleIntent runs, because every broadcast uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load unless a save is in progress, and stop a running expansion.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()	|| loader.isPending())) {
			// Cancels by writing the loader's state directly, which is the same signal
			// onStartCommand uses.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	// Cancel
		}
		if (expander != null && (expander.isRunning()	|| expander.isPending())) {		
			expander.cancel();
		}
		
    	super.onDestroy();
    }
    
    /**
     * Each branch sets an in-progress status first, so readStatus reports LOADING, EXPANDING or
     * SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
    	
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
    			String fileName = 
    					intent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillisecs = 
    					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
        			playlist = loadPlaylist(fileName, maxAgeMillisecs);
        			// Cancellation is tested before success, so a cancelled request leaves the
        			// current playlist unchanged and is never announced as loaded.
        			if (cancelled || loader != null && loader.isCancelled() || 
        					expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(fileName, null);
        			} else {
            			// A null playlist here means the status is STALE, NOT_FOUND or
            			// ERROR_LOADING. That status goes into the extra so receivers can tell
            			// these cases apart.
            			if (playlist == null) {
            				// Error					
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            				broadcastManager.sendBroadcast(broadcastIntent);            				
            			} else {            			
            				// Success
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The current playlist is set before the broadcast, so receivers that
            				// call getCurrentPlaylist see the new playlist.
            				setCurrentPlaylist(playlist);
            				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
            			}
        			}
                } else {
    				// Reached for a null or empty file name. No load is attempted.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// With no current playlist, the request ends as ERROR_EXPANDING with an error
        		// broadcast that carries no file name or id.
        		playlist = getCurrentPlaylist();
        		if (playlist != null) {
					String playlistId = playlist.id;
					
	    			// Each missing resource id defaults to 0, which is not a valid resource, so
	    			// the getStringArray calls below would throw.
	    			int filesResId = 
	    					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId =
	    					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId =
	    					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId =
	    					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String fileName = 
	    					intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty name disables the save. A null name passes this test, and
	    			// savePlaylist then rejects it with ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    					!"".equals(fileName) &&
	    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist expandedPlaylist = null;
	    			// A cancel received before expansion starts ends the request at once, without
	    			// touching resources.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			} else if (playlist != null){	// Make sure the last playlist is still in memory
		    			Resources res = getResources();
		    			if (res != null) {
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    				if (expander != null) {
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] types = res.getStringArray(trackTypesResId);
		    					// The expanded playlist keeps the folder, owner, source and modes of the current one.
		    					expander.folder = playlist.folder;
		    					expander.ownerClassName = playlist.ownerClassName;
		    					expander.source = playlist.source;
		    					expander.shuffleMode = playlist.shuffleMode;
		    					expander.repeatMode = playlist.repeatMode;
		    					// The four arrays are passed in files, titles, descriptions, types
		    					// order, and build produces a new playlist object.
		    					expandedPlaylist = expander.expand(files, titles, descriptions, types)
		    							.build();
		    				}
		    			}
	    			}
        			// Cancellation is tested before success, so a cancelled expansion is neither
        			// stored as current nor broadcast as expanded.
        			if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The current playlist is replaced before the broadcast, so receivers read
    					// the expanded playlist.
    					setCurrentPlaylist(expandedPlaylist);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    					// The save runs on this same worker thread after the expanded broadcast.
    					// Its result goes out as a separate saved or error broadcast.
    					if (saveAfterExpanding) {
    						savePlaylist(expandedPlaylist, fileName);
    					}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}
				} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If there is no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String fileName = 
    					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when startService is called, before the intent is queued, so a
    	// cancel takes effect while the worker thread is still busy. The cancel intent is still
    	// handed to super, which queues it, and onHandleIntent later ignores it.
    	if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Makes sure we don't continue after one step
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;			
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and the
				// expander again.
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
