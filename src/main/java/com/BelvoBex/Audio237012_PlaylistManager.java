/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled earlier, on the main thread, in onStartCommand. Results go out as
 * local broadcasts whose actions start with PACKAGE_PREFIX and whose extra keys start with
 * PACKAGE_PREFIX2. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences under "STATUS", and the static read helpers query that stored value from any
 * context. The last loaded or expanded playlist lives in a static field shared by all instances:
 * expand uses it as the master and save writes it, so one of those must have succeeded first.
 * Cancelling sets a flag and marks the current loader or expander, and the worker checks both once
 * its call returns.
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

// defining IntentService here is a way to put work on a background thread
public class Audio237012_PlaylistManager extends IntentService
{
    // action: load |filename|
	private static final String ACTION_LOAD = ".action.LOAD";
    
    // action: save playlist |filename|
	private static final String ACTION_SAVE = ".action.SAVE";
    
    // action: expand playlist |filename|
	private static final String ACTION_EXPAND = ".action.EXPAND";
    
    // action: cancel playlist action
	private static final String ACTION_CANCEL = ".action.CANCEL";
	/**
	 * Every action and broadcast name is this prefix joined to a suffix, so receivers must match
	 * the full concatenated string.
	 */
	static final String PACKAGE_PREFIX = "com.BelvoBex.Audio237012.PlaylistManager";
	public static String getPackagePrefix() {  return PACKAGE_PREFIX + ".";  }
	/**
	 * Extra keys use this second prefix, not PACKAGE_PREFIX, so senders and receivers must build
	 * keys as PACKAGE_PREFIX2 plus an EXTRA_ suffix.
	 */
	static final String PACKAGE_PREFIX2 = "com.BelvoBex.PlaylistManager";
	
	// broadcast: playlist loaded |filename|, |playlist_id|
    private static final String PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    
    // broadcast: playlist NOT loaded |status|, |filename|
    private static final String PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
	
    /**
     * PLAYLIST_SAVED carries the filename and PLAYLIST_EXPANDED carries the new playlist id. ERROR
     * carries the status and, where known, the filename or the playlist id.
     */
    private static final String PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = ".broadcast.ERROR";
	
	// intent extra
    static final String EXTRA_FILENAME = ".extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. If the extra is absent,
     * onHandleIntent defaults it to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
    /**
     * Only read when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
    
	// intent extra
    private static final String EXTRA_STATUS = ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ".extra.PLAYLIST_ID";
    /**
     * These four extras hold Android array resource ids for expansion; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";

	// last loaded or expanded playlist
	static Playlist getCurrentPlaylist() {  return currentPlaylist;  }
	/**
	 * Replaces the master that later expand and save requests use, for every instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {  currentPlaylist = playlist;  }
	/**
	 * Set by each load and save on the worker thread, and read by onDestroy and onStartCommand on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each expansion, so a cancel always reaches the most recent expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel request and never reset, so every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the stored status; the broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate, which runs before any onHandleIntent call, so every broadcast helper
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	    
	
	// STATIC CONVENIENCE METHODS
	
    static Intent createLoadIntent(Context context, String filename) {
    	// The intent targets this service explicitly, and the max age of 0 makes the load accept a
    	// file of any age.
    	Intent intent = new Intent(PACKAGE_PREFIX + ACTION_LOAD, null, context, Audio237012_PlaylistManager.class);
    	intent.putExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME, filename);
    	intent.putExtra(PACKAGE_PREFIX2 + EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    /**
     * Reads the stored status, so it reflects the last write by any instance, even one that has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {  return (readStatus(context) == PlaylistStatus.EXPANDING);  }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when no status has been written. Enum valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
	}
    
    
    
    
    // CYCLE METHODS
                
    public Audio237012_PlaylistManager() {  super("Audio237012_PlaylistManager");  }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
  	public void onDestroy() {
  		// cancel the work on background thread
  		if (status != PlaylistStatus.SAVING) {  // a running save is not cancelled
	  		// Cancels the loader by setting its state directly instead of calling a method.
	  		if (loader != null && (loader.isPending() || loader.isRunning())) {
	  			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	  		}
  		}
  		if (expander != null && (expander.isPending() || expander.isRunning())) {
  			expander.cancel();
  		}
		super.onDestroy();
  	}
	
    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PACKAGE_PREFIX + ACTION_LOAD).equals(action)) {  // the intent sent to load playlist
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME);
            	// The one-day default (86,400,000 ms) applies only when the extra is missing;
            	// createLoadIntent always sends 0.
            	long maxAgeMillis = intent.getLongExtra(PACKAGE_PREFIX2 + EXTRA_MAX_AGE_MILLISECS, 86400000L);  // default: one day
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation is checked before the result, so a playlist that finished
	            	// loading is still dropped if a cancel arrived meanwhile.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {  // not null: was loaded from disk and not too old
	            		if (playlist != null) {
	                		Intent intent2 = new Intent();
	            		    intent2.setAction(PACKAGE_PREFIX + PLAYLIST_LOADED);
	            		    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    	setCurrentPlaylist(playlist);  // cache the loaded playlist
	            		    intent2.putExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME, filename);
	            		    intent2.putExtra(PACKAGE_PREFIX2 + EXTRA_PLAYLIST_ID, playlist.id);
	            		    broadcastManager.sendBroadcast(intent2);
	            		}
	            	} else {
	            		// A null result leaves the status that loadPlaylist set (STALE, NOT_FOUND
	            		// or ERROR_LOADING), and that status is sent as EXTRA_STATUS.
	            		Intent intent2 = new Intent();
	        		    intent2.setAction(PACKAGE_PREFIX + PLAYLIST_NOT_LOADED);
	        		    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	            		intent2.putExtra(PACKAGE_PREFIX2 + EXTRA_STATUS, status.name());
	            		intent2.putExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(intent2);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if ((PACKAGE_PREFIX + ACTION_EXPAND).equals(action)) {
            	// The cached playlist is the master; with no earlier load or expand, this reports
            	// ERROR_EXPANDING with no filename or id.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist master = getCurrentPlaylist();
            	if (master != null) {
	            	// The master id is kept so error broadcasts can name the playlist that failed
	            	// to expand.
	            	String currentPlaylistId = master.id;
	    			int idResId = intent.getIntExtra(PACKAGE_PREFIX2 + EXTRA_FILES_RES_ID, 0);
	    			int titleResId = intent.getIntExtra(PACKAGE_PREFIX2 + EXTRA_TITLES_RES_ID, 0);
	    			int descriptionResId = intent.getIntExtra(PACKAGE_PREFIX2 + EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int typeResId = intent.getIntExtra(PACKAGE_PREFIX2 + EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME);
	    			boolean saveAfterExpanding = !"".equals(filename) &&
	    				intent.getBooleanExtra(PACKAGE_PREFIX2 + EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist playlist = expandPlaylist(master, idResId, titleResId, descriptionResId, typeResId);
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING)  return;  // already reported by expandPlaylist
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
	            	} else if (playlist != null) {
	            		// EXPANDED is stored before AudioService and the receivers hear of the new
	            		// playlist.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// Passes the new playlist, and does so before the new playlist replaces
	            		// the cached one.
	            		AudioService.onPlaylistExpanded(playlist);
	                	if (playlist != null) {
	                		Intent intent2 = new Intent();
	            		    intent2.setAction(PACKAGE_PREFIX + PLAYLIST_EXPANDED);
	            		    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    	setCurrentPlaylist(playlist);  // cache the expanded playlist
	            		    intent2.putExtra(PACKAGE_PREFIX2 + EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(intent2);
	                	}
	                	// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, and
	                	// sends its own broadcast after PLAYLIST_EXPANDED.
	                	if (saveAfterExpanding)  savePlaylist(playlist, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ((PACKAGE_PREFIX + ACTION_SAVE).equals(action)) {
            	// Saves the cached playlist; savePlaylist reports ERROR_SAVING if nothing is
            	// cached or the filename is null or empty.
            	setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME));
            } else if ((PACKAGE_PREFIX + ACTION_CANCEL).equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. A cancel
     * therefore takes effect here while a load or expand is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PACKAGE_PREFIX + ACTION_CANCEL).equals(action)) {
            	// The worker reads this flag after loadPlaylist returns and at the start of
            	// expandPlaylist.
            	cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
            	stopSelf();  // doesn't abort any processing in the playlist manager thread -> therefore we have to manually cancel load and expand actions before!
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent; the queued
        // cancel then does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    
    
    // HELPER METHODS
    
    // will return null if a file was too old or could not be read
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null unless the file loaded, was not cancelled or failed, and passed the age
    	// check.
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
				// Taken before reading, so the age counts from the start of the request.
				long timestamp = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			// nothing to read
	    			if (loader.hasFailed())  setStatus(PlaylistStatus.ERROR_LOADING);
	    		} else {
		    		// Example: a file stamped two days earlier with a one-day limit gives
		    		// 172,800,000 > 86,400,000, so the status is STALE and the result is null.
		    		long fileAge = timestamp - loader.timestamp;
		    		// A negative age, meaning a file stamp in the future, also counts as stale,
		    		// but only while the limit is positive.
		    		if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
			    		result = loader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
				    	// AudioService gets the playlist before the caller caches or broadcasts
				    	// it.
				    	AudioService.onPlaylistLoaded(result);
		    		}
	    		}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which lets a missing file report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
    }
	/**
	 * Returns null on cancel or when no Resources are available. On cancel the error broadcast has
	 * already been sent here.
	 */
	private Playlist expandPlaylist(Playlist master, int idsArrayResId, int titlesArrayResId, int descriptionsArrayResId,
			int typeArrayResId) {
		Playlist result = null;
		if (cancelled) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		// The one error broadcast for this cancel; onHandleIntent then sends none.
    		broadcastError(null, master.id);
		} else if (master != null) {
			Resources resources = getResources();
			if (resources != null) {
				result = expand(resources, master,
						idsArrayResId, titlesArrayResId, descriptionsArrayResId, typeArrayResId);
			}
		}
		return result;
	}
	// builds a new playlist from the master's tracks and the tracks listed in the given array resources
    private Playlist expand(Resources resources, Playlist master,
    		int idsArrayResId, int titlesArrayResId, int descriptionsArrayResId, int trackTypesArrayResId) {
		// A new expander is assigned before any array is read, so a cancel arriving during the
		// reads reaches this one.
		this.expander = new Playlist.PlaylistExpander(master.id, master.name);
		if (expander != null) {
			// Resources.getStringArray throws Resources.NotFoundException for an unknown id,
			// including the 0 a missing extra yields.
			String[] ids = resources.getStringArray(idsArrayResId);
			String[] titlesArray = resources.getStringArray(titlesArrayResId);
			String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
			String[] types = resources.getStringArray(trackTypesArrayResId);
			// The expanded playlist keeps the folder, owner, source and modes of the current one.
			expander.folder = master.folder;
			expander.ownerClassName = master.ownerClassName;
			expander.source = master.source;
			expander.shuffleMode = master.shuffleMode;
			expander.repeatMode = master.repeatMode;
			// The four string arrays are passed in a fixed order: ids, titles, descriptions, then
			// track types.
			return expander.expand(ids, titlesArray, descriptionsArray, types).build();
		} else {
			return null;
		}
	}
    /**
     * Replaces the loader with one that wraps the playlist. A cancel during the save marks it, but
     * onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)  return;
            try {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastSaved(filename);
            	// Returns here so a successful save skips the error report below.
            	return;
            } catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached for a null playlist, a null or empty filename, or an IOException while writing.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(PACKAGE_PREFIX + PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reads the status field, so callers must set the status first or the broadcast carries the
     * previous one.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(PACKAGE_PREFIX + ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(PACKAGE_PREFIX2 + EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(PACKAGE_PREFIX2 + EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(PACKAGE_PREFIX2 + EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcastManager.sendBroadcast(intent);
    }
    /**
     * The field is updated first, then the value is stored for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    /**
     * commit writes synchronously, so the stored status is current as soon as this returns. name()
     * is stored so that valueOf can read it back.
     */
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		editor.commit();
    		}
    	}
    }

}
