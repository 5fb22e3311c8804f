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
 * An {@link IntentService} subclass for loading, saving and expanding playlists
 * in a background thread.
 */
public class Audio237999_PlaylistManager extends IntentService {
    /**
     * Get the key prefix for the activity
     */
    static public String getKeyPrefix() {
    	return keyPrefix;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Create the intent
	    Intent intent = new Intent(intentLoadPlaylist, null, context, Audio237999_PlaylistManager.class);

	    // Set filename and max age of playlist to be loaded
	    intent.putExtra(keyFilename, filename);
	    // A max age of zero turns off the staleness check in loadPlaylist, so a playlist of any
	    // age is accepted.
	    intent.putExtra(keyMaxAgeMilliSecs, (long)0);
        
        // Return the intent
        return intent;
    }

    /**
     * Reads the status last persisted by setStatus, so callers in other components see it without
     * holding the service. When no preferences exist or the key is absent, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = defaultStatus;
    	
	    // Open the key-value pairs for this activity
	    SharedPreferences settings = context.getSharedPreferences(sharedPreferenceName, MODE_PRIVATE);
	    if (settings != null) {
	    	String key = statusKey;
	    	
	    	if (settings.contains(key)) {
	    		String statusName = settings.getString(key, defaultStatus.name());
	    		// valueOf throws IllegalArgumentException if the stored name matches no
	    		// PlaylistStatus constant, so renaming a constant breaks statuses already saved.
	    		status = PlaylistStatus.valueOf(statusName);
	    	}
	    }
	    
	    // Return the status
	    return(status);
    }

    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading because expansion replaces the loaded playlist.
    	boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    	return(result);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as saving, since an expand request may save the result afterwards.
    	boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    	return(result);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	boolean result = (status == PlaylistStatus.EXPANDING);
    	return(result);
    }

    /**
     * Held in a static field so the playlist outlives this service, which IntentService stops once
     * its queue is empty.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return(loadedPlaylist);
    }

    
    /**
     * Creates an IntentService. Invoked by the Android OS to create a service.
     */
    public Audio237999_PlaylistManager() {
        super("Audio237999_PlaylistManager");
    }

    
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Open the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    
	@Override
	public void onDestroy() {
    	// Cancel all operations
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
	    	if (loader.isPending() || loader.isRunning()) {
	       		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	       	}
		}
			
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
		}
		
		// Do regular stuff
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel request reaches a load
	 * or expand running on the worker thread at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Attempt to cancel all operations as soon as the intent is received
		if (intent != null) {
		    String action = intent.getAction();
			if (intentCancelPlaylistProcessing.equals(action)) {
				// Flag cancellation
				cancelled = true;
				
				// Cancel all operations
	   			if (loader != null) {
	   				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service
				this.stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * Supported intents:
	 * 
	 * intentLoadPlaylist - loads a playlist
	 * intentSavePlaylist - saves the loaded playlist
	 * intentExpandPlaylist - expands the loaded playlist
	 * intentCancelPlaylistProcessing - cancels processing
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		// Anything to do?
		if (intent == null) {
			return;
		}
		
		// Get the intent action
	    final String action = intent.getAction();
	    if (intentLoadPlaylist.equals(action)) {
			/*
			 * Intent parameters:
			 * - filename of the playlist
			 * - maximum age of a playlist. An older playlist is not returned.
			 */
			
		    // Indicate that a playlist is being loaded
		    setStatus(PlaylistStatus.LOADING);

			// Get the filename
			String filename = intent.getStringExtra(keyFilename);

			// Get the maximum age of the playlist
			long maxAge = intent.getLongExtra(keyMaxAgeMilliSecs, 86400000L);

			// Is there a filename?
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);	
			}
			else {
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Has loading been cancelled?
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Was the playlist loaded without errors?
					if (playlist != null) {
				        if (playlist != null) {
			                // Report success
			                Intent loadedIntent = new Intent();
			                loadedIntent.setAction(intentPlaylistLoaded);
			    	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    	        // Keep the loaded playlist
			    	        loadedPlaylist = playlist;
			                
			    	        // Pass the filename and playlist ID
			                loadedIntent.putExtra(keyFilename, filename);
			                loadedIntent.putExtra(keyPlaylistId, playlist.id);
			                
			                // Broadcast the result
			                broadcastManager.sendBroadcast(loadedIntent);
				        }
					}
					else {
		                // Report failure
		                Intent notLoadedIntent = new Intent();
		                notLoadedIntent.setAction(intentPlaylistNotLoaded);
		                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // status holds the reason set by loadPlaylist, either STALE, NOT_FOUND or
		                // ERROR_LOADING.
		                notLoadedIntent.putExtra(keyStatus, status.name());
		                
		                // Broadcast the result
		                notLoadedIntent.putExtra(keyFilename, filename);
		                broadcastManager.sendBroadcast(notLoadedIntent);				        
					}
				}
			}
	    }
	    else if (intentExpandPlaylist.equals(action)) {
			// Indicate that a playlist is being expanded
			setStatus(PlaylistStatus.EXPANDING);

			// Get currently loaded playlist
			Playlist playlist = loadedPlaylist;
	
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			
	        String[] files;
	        String[] titles;
	        String[] descriptions;
	        String[] trackTypes;

			// If a playlist is loaded
			if (playlist != null) {
				// Get the intent parameters
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(keyFilesResId, 0);
				titlesResId = intent.getIntExtra(keyTitlesResId, 0);
				descriptionsResId = intent.getIntExtra(keyDescriptionsResId, 0);
				trackTypesResId = intent.getIntExtra(keyTrackTypesResId, 0);
		        String filename = intent.getStringExtra(keyFilename);
		        // An empty filename turns off saving after expansion even when the flag is set.
		        boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(keySaveAfterExpanding, false);
		        
		        // Default expanded playlist to null
				Playlist expandedPlaylist = null;

				// Has the cancelled flag been set?
		    	if (cancelled) {
		    		// Flag error status because no expansion took place
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	}
		    	else {
					// Is a playlist loaded?
					if (playlist != null) {
						// Get the resources
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Get strings from string arrays
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy attributes of the current,un-expanded playlist
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								
								// Expand the playlist and build it
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		    	}

				// The expander may have been cancelled from onStartCommand while expand ran, so
				// its result is discarded.
				if ((expander != null) && (expander.isCancelled())) {
		    		// Flag error status because no expansion took place
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
				}
		    	else { // Was the expansion successful
			        if (expandedPlaylist != null) {
			        	// Flag success
			        	setStatus(PlaylistStatus.EXPANDED);
			        	
			    		// Inform the audio service about the expanded playlist
			        	AudioService.onPlaylistExpanded(expandedPlaylist);

				        if (expandedPlaylist != null) {
			                // Report success
			                Intent completed = new Intent();
			                completed.setAction(intentPlaylistExpanded);
			                completed.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                // Keep the expanded playlist
			                loadedPlaylist = expandedPlaylist;
		                
			                // Pass the playlist ID
			                completed.putExtra(keyPlaylistId, expandedPlaylist.id);
			                
			                // Broadcast the result
			                broadcastManager.sendBroadcast(completed);
				        }
				        
			        	// Save the expanded playlist if requested
			        	if (saveAfterExpanding) {
			        		// Saving runs on the same worker thread, so the SAVED or ERROR_SAVING
			        		// status replaces EXPANDED when it finishes.
			        		savePlaylist(expandedPlaylist, filename);
			        	}
			        }
			        else {
			        	// Flag error
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
		    	}
			}
			else { // Nothing to initialise an expander with
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
			}
		}
	    else if (intentSavePlaylist.equals(action)) {
			// Indicate that a playlist is being saved
			setStatus(PlaylistStatus.SAVING);
			
			// Save the specified playlist
	        String filename = intent.getStringExtra(keyFilename);
	        savePlaylist(loadedPlaylist, filename);
	    }
	    else if (intentCancelPlaylistProcessing.equals(action)) {
			// Nothing to do (onStartCommand is responsible for cancellation)
	    }
    }

	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Initialise the return value
		Playlist playlist = null;
			
		// Create a loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();
				
	 			// Load the playlist
	        	loader.load(this, filename);
			
	        	// Return the playlist unless loading was cancelled or nothing was loaded
	        	if ((!loader.isCancelled()) && (!loader.hasFailed())) {
	            	// Is the playlist old?
	        		long age = (now - loader.timestamp);
	            	// A timestamp in the future gives a negative age and counts as stale. Example:
	            	// maxAge 86400000 and an age of 90000000 ms gives STALE. Stale playlists are
	            	// never handed back.
	            	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
		        		setStatus(PlaylistStatus.STALE);
	            	}
	            	else { 
	        			// Recreate the playlist
	        			playlist = loader.createPlaylist(this);

	        			// Flag success
		        		setStatus(PlaylistStatus.FRESH);
	        			
	        			// Inform the audio service about the loaded playlist
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	        	}
	        	else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
            
	        	// Return the built playlist
	        	return playlist;
			} catch (FileNotFoundException e) {
    			// A missing file is reported as NOT_FOUND rather than as a general load error, so
    			// receivers can tell the two apart.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
    			e.printStackTrace();
    			
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		// Return a null playlist
		return playlist;
	}

	
	/**
	 * Broadcasts either PLAYLIST_SAVED or ERROR. A null playlist or a null or empty filename goes
	 * straight to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the specified playlist
        // Is there a playlist to save?
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
        	// Show saving in progress
        	this.setStatus(PlaylistStatus.SAVING);
        	
        	// Create a loader
    		loader = new Playlist.PlaylistLoader(playlist);
    		// The loader field is replaced here, so onDestroy checks this saving loader rather
    		// than the earlier loading one.
    		if (loader != null) {
				try {
					// Save the playlist
					loader.save(this, filename);
					
					// Flag success
	        		setStatus(PlaylistStatus.SAVED);
	        		
	        		// Broadcast update that the playlist has been saved
	                broadcastPlaylistSaved(filename);
	                
					// Notification has been broadcast
					return;
				} catch (IOException e) {
	    			e.printStackTrace();
	    		}
    		}
        }

		// Error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	
	/**
	 * Save the playlist status in the preferences
	 */
	private void setStatus(PlaylistStatus status) {		
		// Set the new status
		this.status = status;
		
		// Save the status
		saveStatus(statusKey, status);
	}

	
	/**
	 * commit writes synchronously, so other components reading through getStatus see the new value
	 * as soon as this returns. This is acceptable because it runs on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
	    // Open the key-value pairs for this activity
	    SharedPreferences settings = getSharedPreferences(sharedPreferenceName, MODE_PRIVATE);
	    if (settings != null) {
	    	// Yes. Get an editor
	    	SharedPreferences.Editor editor = settings.edit();	    			    		
	    	if (editor != null) {
	    		// Save the status
	    		editor.putString(key, status.name());

	    		// Make sure that all changes have been committed to shared preferences
	    		editor.commit();
	    	}
	    }
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(intentPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(keyFilename, filename);
		
		// Broadcast the result
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastError(String filename, String presetId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(intentError);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with every error so receivers can tell the kind of failure
        // apart.
        errorIntent.putExtra(keyStatus, status.name());
        if (filename != null) {
        	errorIntent.putExtra(keyFilename, filename);
        }
        if (presetId != null) {
        	errorIntent.putExtra(keyPlaylistId, presetId);
        }
        
        // Broadcast the result
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	// Prefix of actions and broadcasts
	static private final String keyPrefix = "com.BelvoBex.Audio237999.PlaylistManager.";
	// Shared preference keys
	static private final String sharedPreferenceName = "com.BelvoBex.Audio237999.PlaylistManager";
	/**
	 * A single key, so only the latest status is kept and each setStatus overwrites the one
	 * before.
	 */
	static private final String statusKey = "STATUS";
	
	// Extras
	static private final String keyFilename = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	static private final String keyPlaylistId = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	static private final String keyFilesResId = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	static private final String keyTitlesResId = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	static private final String keyDescriptionsResId = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String keyTrackTypesResId = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String keyMaxAgeMilliSecs = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String keyStatus = "com.BelvoBex.PlaylistManager.extra.STATUS";
	static private final String keySaveAfterExpanding = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Action that starts with the application prefix
	static private final String intentLoadPlaylist = keyPrefix+"action.LOAD";
	static private final String intentSavePlaylist = keyPrefix+"action.SAVE";
	static private final String intentExpandPlaylist = keyPrefix+"action.EXPAND";
	static private final String intentCancelPlaylistProcessing = keyPrefix+"action.CANCEL";
	
	// Broadcast that starts with the application prefix
	static private final String intentPlaylistLoaded = keyPrefix+"broadcast.PLAYLIST_LOADED";
	static private final String intentPlaylistNotLoaded = keyPrefix+"broadcast.PLAYLIST_NOT_LOADED";
	static private final String intentPlaylistSaved = keyPrefix+"broadcast.PLAYLIST_SAVED";
	static private final String intentPlaylistExpanded = keyPrefix+"broadcast.PLAYLIST_EXPANDED";
	static private final String intentError = keyPrefix+"broadcast.ERROR";
		
	/**
	 * Static, so one playlist is shared by all instances of the service and by the static
	 * accessors.
	 */
	static private Playlist loadedPlaylist = null;
	static private final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
	
	// Current status
	private volatile PlaylistStatus status = defaultStatus;
	
	// Attempt to cancel when this is set true
	private volatile boolean cancelled = false;
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager;
}
