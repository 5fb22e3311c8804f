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
 *  {@link IntentService} which loads, expands and saves playlists.
 *
 *  <br><br>Results are reported to the app through local broadcasts. In addition, the playlist
 *  manager's current status is written to {@link android.content.SharedPreferences} so that the
 *  app can catch up with what's going on even if it was re-created in the meantime.
 *
 *  <br><br>The {@link #getPrefix()} string is the common prefix of the following actions and
 *  broadcasts:
 *  <ul>
 *      <li><i>action</i>.LOAD</li>
 *      <li><i>action</i>.SAVE</li>
 *      <li><i>action</i>.EXPAND</li>
 *      <li><i>action</i>.CANCEL</li>
 *      <li><i>broadcast</i>.PLAYLIST_LOADED</li>
 *      <li><i>broadcast</i>.PLAYLIST_NOT_LOADED</li>
 *      <li><i>broadcast</i>.PLAYLIST_SAVED</li>
 *      <li><i>broadcast</i>.PLAYLIST_EXPANDED</li>
 *      <li><i>broadcast</i>.ERROR</li>
 *  </ul>
 */
public class Audio236282_PlaylistManager extends IntentService
{
    /** Common prefix of the playlist manager's actions and broadcasts */
    private static final String PREFIX = "com.BelvoBex.Audio236282.PlaylistManager.";

    /** Intent action to load a playlist from a file; the file name should be put in an "extra" called
     * {@link #EXTRA_FILENAME_DEFAULT}
     */
    private static final String ACTION_LOAD_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.action.LOAD";

    /** Intent action to save the current playlist to a file; the file name should
     * be put in an "extra" called {@link #EXTRA_FILENAME_DEFAULT}
     */
    private static final String ACTION_SAVE_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.action.SAVE";

    /** Intent action to expand the tracks of the current playlist from array resources */
    private static final String ACTION_EXPAND_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.action.EXPAND";
    
    /** Intent action to cancel the request being worked on */
    private static final String ACTION_CANCEL_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.action.CANCEL";
    
	/** Broadcast from the intent service to notify subscribed recipients that the given playlist
	 * file has been loaded
	 */
	private static final String EVENT_PLAYLIST_LOADED_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast from the intent service to notify subscribed recipients that the given playlist
	 * file could not be loaded
	 */
	private static final String EVENT_PLAYLIST_NOT_LOADED_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast from the intent service to notify subscribed recipients that the current playlist
     * has been successfully written to the given file
     */
    private static final String EVENT_PLAYLIST_SAVED_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /** Broadcast from the intent service to notify subscribed recipients that a request failed
     * or was cancelled
     */
    private static final String EVENT_ERROR_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.broadcast.ERROR";

    /** Broadcast from the intent service to notify subscribed recipients that the tracks of the
     * current playlist have been expanded
     */
    private static final String EVENT_PLAYLIST_EXPANDED_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Name of the shared preferences holding the playlist manager's status */
	private static final String PREFS_NAME_DEFAULT = "com.BelvoBex.Audio236282.PlaylistManager";

	/** Shared preferences key of the playlist manager's status */
	private static final String PREF_KEY_STATUS = "STATUS";
	
    /** Key for the name of the playlist file to load or save */
    private static final String EXTRA_FILENAME_DEFAULT = "com.BelvoBex.PlaylistManager.extra.FILENAME";

    /** Key for the status of the playlist manager which is sent with error broadcasts */
    private static final String EXTRA_STATUS_DEFAULT = "com.BelvoBex.PlaylistManager.extra.STATUS";
    
    /** Key for the ID of the playlist a broadcast is about */
    private static final String EXTRA_PLAYLIST_ID_DEFAULT = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

    /** Key for a long containing the maximum age of a playlist file before it is treated as
     * stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS_DEFAULT = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Key for the array resource containing the files of the tracks to expand */
    private static final String EXTRA_FILES_RES_ID_DEFAULT = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";

    /** Key for the array resource containing the titles of the tracks to expand */
    private static final String EXTRA_TITLES_RES_ID_DEFAULT = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";

    /** Key for the array resource containing the descriptions of the tracks to expand */
    private static final String EXTRA_DESCRIPTIONS_RES_ID_DEFAULT = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Key for the array resource containing the track types of the tracks to expand */
    private static final String EXTRA_TRACK_TYPES_RES_ID_DEFAULT = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Key for a boolean telling whether to save the playlist after expanding it */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Current playlist, which is set after loading or expanding and used for saving */
    private static Playlist currentPlaylist = null;
    
    /** Our most current idea of the status of the playlist manager, which is also written to
     * shared preferences whenever it changes
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Loader or saver of the playlist file being worked on */
    private volatile Playlist.PlaylistLoader fileStore = null;
    
    /** Expander of the current playlist's tracks */
    private volatile Playlist.PlaylistExpander expander = null;
    
    private LocalBroadcastManager broadcastManager = null;
    
    /** True once a cancel request has been received */
    private volatile boolean cancelled = false;
    
    public Audio236282_PlaylistManager()
	{
        super("Audio236282_PlaylistManager");
    }

    /**
     * Creates an intent which may be sent to {@link com.BelvoBex.Audio236282_PlaylistManager} to
     * load the playlist file whose name is {@code filename}
     * 
     * @param context       Application context
     * @param filename      name of the playlist file
     * @return intent which may be sent to load the file
     */
    static Intent createLoadIntent(Context context, String filename)
	{
        // The explicit component makes the intent target this service only; a max age of 0 means
        // the file is accepted whatever its age.
        Intent intent = new Intent(ACTION_LOAD_DEFAULT, null, context, Audio236282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_DEFAULT, filename);
        // An explicit zero overrides the one-day default applied in onHandleIntent, so loads made
        // through this helper never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_DEFAULT, 0L);
        return intent;
    }

	/**
	 * Loads playlist file named {@code filename}
	 *
	 * @param filename         		name of file to load
	 * @param maxAgeMS	Maximum allowable age of the file in milliseconds; zero or less accepts
	 *                  any age
	 * @return The playlist, or null if it's not loadable
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
   	{
        Playlist playlist = null;
    	
    	// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
    	// while this method is still running on the worker thread.
    	fileStore = new Playlist.PlaylistLoader();
    	if (fileStore != null)
     	{				
   	    	try
   	    	{
   	    		// The time is taken before the header is read, so a slow read does not count
   	    		// towards the file's age.
   	    		long currentTime = System.currentTimeMillis();

   	    		fileStore.load(this, filename);

   	    		// A cancelled header read leaves the status untouched and returns null;
   	    		// the caller checks for cancellation before reporting anything.
   	    		if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
   		    		long ageMS = currentTime - fileStore.timestamp;
   		    		// A negative age means the file's timestamp is later than the current time;
   		    		// with a positive limit that is treated as stale as well. Example: limit
   		    		// 86400000 and age 90000000 gives STALE.
   		    		if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
   		    			setStatus(PlaylistStatus.STALE);
   		    		}
   		    		else {
   		    			playlist = fileStore.createPlaylist(this);
   						setStatus(PlaylistStatus.FRESH);
   						// The status is set to FRESH and the playlist is passed on only when the
   						// age check passes.
   						AudioService.onPlaylistLoaded(playlist);
   		    		}
   	      		}
   	    		else if (fileStore.hasFailed()) {
   	    			setStatus(PlaylistStatus.ERROR_LOADING);
   	    		}
   	    	}
   	    	catch (FileNotFoundException e)
   	    	{
   	    		// A missing file gets its own status, so callers can tell it apart from a read
   	    		// error in the PLAYLIST_NOT_LOADED broadcast.
   	    		setStatus(PlaylistStatus.NOT_FOUND);
   	    	}
   	    	catch (IOException e)
   	    	{
   	    	    e.printStackTrace();
   	    		setStatus(PlaylistStatus.ERROR_LOADING);
   	    	}
     	}
    	
     	return playlist;
   	}

    /**
     * Get the current playlist manager status from shared preferences
     * 
     * @return status loaded from shared preferences, or {@code PlaylistStatus.UNKNOWN}
     *      if none was found
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
        // This reads the same preferences file and key that writeStatus uses, so it works from any
        // context even when this service is not running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_DEFAULT, Context.MODE_PRIVATE);
		// A key that is present but holds a name the enum does not contain makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null)
			if (prefs.contains(PREF_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Get the {@link #PREFIX} string which is prepended to the playlist manager's actions and
     * broadcasts
     */
    public static String getPrefix()
	{
        return PREFIX;
    }

    /**
     * Replace the current playlist with {@code newCurrentPlaylist}
     * 
     * @param newCurrentPlaylist		replacement playlist, or null
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
        currentPlaylist = newCurrentPlaylist;
    }

    
    /**
     * Write the playlist to file named {@code filename}
     *
     * @param playlist          Playlist to save
     * @param filename         		file to write to
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
    	// An empty name is rejected in the same way as null, so nothing is written and an ERROR
    	// broadcast is sent with status ERROR_SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}

    	setStatus(PlaylistStatus.SAVING);

    	// The loader is built around the playlist and stored in the shared field; onDestroy checks
    	// status SAVING so that it does not cancel a save that is in progress.
    	fileStore = new Playlist.PlaylistLoader(playlist);
    	if (fileStore == null) {
    		return;
    	}

		try
		{				
			fileStore.save(this, filename);
			// The status is set before the broadcast, so a receiver that calls readStatus already
			// sees SAVED.
			setStatus(PlaylistStatus.SAVED);

        	broadcastSaved(filename);
		}
		catch (IOException e)
		{
    	    e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
    }

    /**
     * Set the playlist status in the code and save it to shared preferences
     *
     * @param newStatus		new current playlist status
     */
    private void setStatus(PlaylistStatus newStatus)
   	{
    	// The field is updated before the preference is written, so broadcastError always reports
    	// the newest status, even if the write has not finished.
    	status = newStatus;

    	writeStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Broadcast to subscribers that the playlist has been saved
     * 
     * @param filename     name of file that was saved
     */
    private void broadcastSaved(String filename)
	{
       	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(EVENT_PLAYLIST_SAVED_DEFAULT);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME_DEFAULT, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save a playlist status to shared preferences
     *
     * @param keyName		key to save the status under
     * @param value		status to save
     */
    private void writeStatus(String keyName, PlaylistStatus value)
	{
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_DEFAULT, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editPrefs = prefs.edit();
        	if (editPrefs != null)  
        	{
            	editPrefs.putString(keyName, value.name());
            	// commit() writes synchronously, so the status is on disk before any broadcast
            	// that follows it.
            	editPrefs.commit();  
     		}  
      	}
    }

    /**
     * Broadcast error status to subscribers
     *
     * @param filename      file we had a problem working with, if we were working with a file
     * @param playlistID    ID of the playlist we had a problem with, if we were working with a
     *                      playlist
     */
    private void broadcastError(String filename, String playlistID)
	{
       	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(EVENT_ERROR_DEFAULT);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is always included, so receivers can tell NOT_FOUND, cancellation and the
    	// different error kinds apart.
    	broadcastIntent.putExtra(EXTRA_STATUS_DEFAULT, status.name());
    	if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME_DEFAULT, filename);
    	if (playlistID != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_DEFAULT, playlistID);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     * 
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist()
	{
        return currentPlaylist;
    }


    /**
     * Check if the playlist manager is currently expanding tracks
     *
     * @return true if the current status of the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper context)
	{
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
	/**
     * Check if playlist manager is currently loading or expanding tracks
     *
     * @return true if the current status of the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check if playlist manager is currently saving or expanding tracks
     *
     * @return true if the current status of the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
	{
        super.onCreate();
    	// This runs before any intent is handled, so the broadcast helpers can use
    	// broadcastManager without a null check.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
	{
		// A save in progress is deliberately left running while the service is destroyed; only
		// loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();	 				
		}
    	
    	super.onDestroy();
    }
    
    /**
     * Processes intents submitted to {@link com.BelvoBex.Audio236282_PlaylistManager}
     *
     * @param intent	Intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent)
	{
      	Playlist playlist = null;
    	
      	if (intent != null) {
    		final String action = intent.getAction();

    		if (ACTION_LOAD_DEFAULT.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			final String filename = intent.getStringExtra(EXTRA_FILENAME_DEFAULT);
    			// If the intent leaves out a max age, files older than one day are treated as
    			// stale (24*60*60*1000 = 86400000 ms).
    			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_DEFAULT, 24 * 60 * 60 * 1000);

    			if (filename == null || "".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}

    			// This call blocks the worker thread; a cancel that arrives during it sets the
    			// flags checked just below.
    			playlist = loadPlaylist(filename, maxAgeMS);
    			
    			// Ignore the completion of a cancelled load request
    			if (cancelled ||
    				(fileStore != null && fileStore.isCancelled()) ||
    				(expander != null && expander.isCancelled()))
    			{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;    				
    			}

    			// The status written by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) is sent
    			// so receivers know why nothing was loaded.
    			if (playlist == null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED_DEFAULT);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS_DEFAULT, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME_DEFAULT, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
    				return;
    			}

    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(EVENT_PLAYLIST_LOADED_DEFAULT);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    				// currentPlaylist is replaced only after a successful, uncancelled load.
    				currentPlaylist = playlist;

    				broadcastIntent.putExtra(EXTRA_FILENAME_DEFAULT, filename);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_DEFAULT, playlist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		}
    		else if (ACTION_EXPAND_DEFAULT.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			Playlist inputPlaylist = currentPlaylist;
    			if (inputPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String playlistID = inputPlaylist.id;

    			// When no resource ID is given the value defaults to 0, which getStringArray does
    			// not accept, so every one of these extras has to be supplied.
    			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID_DEFAULT, 0);
    			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID_DEFAULT, 0);
    			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_DEFAULT, 0);
    			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_DEFAULT, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME_DEFAULT);

    			// A null filename passes this check, but savePlaylist rejects it afterwards and
    			// reports ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename)
    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    			// Ignore the completion of a cancelled expander request
    			if (cancelled) {
    				playlist = null;

    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, inputPlaylist.id);
    				return;
    			} else {
    				playlist = null;
    				if (inputPlaylist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
    						if (expander != null) {
    							String[] files = resources.getStringArray(filesResID);
    							String[] titles = resources.getStringArray(titlesResID);
    							String[] descriptions = resources.getStringArray(descriptionsResID);
    							String[] trackTypes = resources.getStringArray(trackTypesResID);

    							// Carry the original playlist's header fields over to the expander
    							expander.folder = inputPlaylist.folder;
    							expander.ownerClassName = inputPlaylist.ownerClassName;
    							expander.source = inputPlaylist.source;
    							expander.shuffleMode = inputPlaylist.shuffleMode;
    							expander.repeatMode = inputPlaylist.repeatMode;

    							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}
    			}

    			// Bail out now if we were cancelled
    			if ((expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistID);
        			return;    				
    			}
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistID);
    			}	
    			else {
    				setStatus(PlaylistStatus.EXPANDED);
    				// The expanded playlist is handed over here; it also becomes currentPlaylist a
    				// few lines below.
    				AudioService.onPlaylistExpanded(playlist);
    	
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED_DEFAULT);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     	
    					currentPlaylist = playlist; 

    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_DEFAULT, playlist.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    		
    				if (saveAfterExpanding) {
    					savePlaylist(playlist, filename);
    				}
    			}
    		}
    		else if (ACTION_SAVE_DEFAULT.equals(action)) {
    			// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
    			// missing.
    			setStatus(PlaylistStatus.SAVING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME_DEFAULT);
      	
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL_DEFAULT.equals(action)) {
    			// Cancellation is handled in onStartCommand()
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL_DEFAULT.equals(action)) {
    	        // onStartCommand runs on the main thread while onHandleIntent runs on the worker
    	        // thread, which is why these fields are volatile.
    	        cancelled = true;
    	        
    	        // Stop the request we're working on
    			if (fileStore != null) {
    				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
    			}
    			if (expander != null) {
    	         	expander.cancel();
    	         }
    			// Requests already queued after the current one still run; each is checked against
    			// the cancelled flag.
    			stopSelf();		// ... doesn't stop the currently running request
    		}
    	}
    	
    	// The super call is still needed so the cancel intent goes into the queue, where
    	// onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
