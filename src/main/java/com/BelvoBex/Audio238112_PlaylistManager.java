/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion
 * builds a new playlist from four string-array resources through a Playlist.PlaylistExpander. Each
 * load, expand and save records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static readStatus and is* helpers can query progress from any Context without binding. A loaded
 * or expanded playlist is handed to AudioService and kept in a static field before it is
 * broadcast, and cancel requests skip the queue in onStartCommand to reach the running task
 * through volatile fields.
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
 * IntentService runs onHandleIntent for queued intents one by one on a single worker thread, so a
 * load, expand and save never overlap within one instance.
 */
public class Audio238112_PlaylistManager extends IntentService {
        // Playlist most recently loaded or expanded by this service
        private static Playlist currentPlaylist= null;
        /**
         * The field is static, so its value outlives any one service instance and stays null until
         * a load or expand succeeds or setCurrentPlaylist is called.
         */
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }
        
        //=============================== ACTIONS ===========================//
        // Base name of the actions and local broadcasts of this service
        private static final String ACTION_BASE= "com.BelvoBex.Audio238112.PlaylistManager.";
        /**
         * Every action and broadcast name below begins with this prefix, so receivers can compare
         * action strings against it.
         */
        public static String getActionPrefix() {
                return ACTION_BASE;
        }
        
        // Intent to load a playlist from a file.
        // Parameters: filename of playlist file, maximum age of playlist in milliseconds
        public static final String ACTION_LOAD= ACTION_BASE+ "action.LOAD";
        // Intent to save the current playlist
        // Parameters: filename to save playlist to
        public static final String ACTION_SAVE= ACTION_BASE+ "action.SAVE";
        // Intent to expand the current playlist
        // Parameters: resource IDs for files, titles, descriptions, and track types arrays,
        // filename and whether to save after expanding
        public static final String ACTION_EXPAND= ACTION_BASE+ "action.EXPAND";
        // Intent to cancel expanding, saving, or loading currently running tasks
        public static final String ACTION_CANCEL= ACTION_BASE+ "action.CANCEL";

        // Broadcast intent after playlist has been loaded
        // Parameters: filename of playlist file, id of playlist
        public static final String INTENT_CATEGORY_PLAYLIST_LOADED= ACTION_BASE+ "broadcast.PLAYLIST_LOADED";    
        // Broadcast intent after playlist has been saved
        // Parameters: filename of playlist file
        public static final String INTENT_CATEGORY_PLAYLIST_SAVED= ACTION_BASE+ "broadcast.PLAYLIST_SAVED";
        // Broadcast intent after playlist has been expanded
        // Parameters: id of expanded playlist
        public static final String INTENT_CATEGORY_PLAYLIST_EXPANDED= ACTION_BASE+ "broadcast.PLAYLIST_EXPANDED";    
        // Broadcast intent after playlist could not be loaded
        // Parameters: status, filename of playlist file
        public static final String INTENT_CATEGORY_PLAYLIST_NOT_LOADED= ACTION_BASE+ "broadcast.PLAYLIST_NOT_LOADED";
        // Broadcast intent when an error occurs while loading, expanding, or saving a playlist
        // Parameters: status, filename of playlist file, id of playlist
        public static final String INTENT_CATEGORY_ERROR= ACTION_BASE+ "broadcast.ERROR";
        
        // Local broadcast manager reference, instead of sending global broadcast
        private LocalBroadcastManager broadcastManager;
        // Track parts of the service that are executed and can be cancelled
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Set only by a cancel request in onStartCommand and never cleared in this class, so once
         * true it makes every later load or expand handled by the same instance end as cancelled.
         * These three fields are volatile because onStartCommand and onDestroy write them on the
         * main thread while onHandleIntent reads them on the worker thread.
         */
        private volatile boolean cancelled;
        
        //============================ EXTRAS ===================================//
        // Base name of the intent extras
        public static final String EXTRA_BASE= "com.BelvoBex.PlaylistManager.extra.";
        // Additional parameters that can be sent to service via Intents
        public static final String EXTRA_PLAYLIST_ID= EXTRA_BASE+ "PLAYLIST_ID";
        public static final String EXTRA_FILENAME= EXTRA_BASE+ "FILENAME";
        /**
         * Age limit in milliseconds for ACTION_LOAD; 0 or a negative value turns the staleness
         * check off, and a missing extra means one day.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_BASE+ "MAX_AGE_MILLISECS";
        /**
         * Each of the four resource id extras must name a string array, because expansion passes
         * them straight to Resources.getStringArray.
         */
        public static final String EXTRA_FILES_RES_ID= EXTRA_BASE+ "FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID= EXTRA_BASE+ "TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_BASE+ "DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_BASE+ "TRACK_TYPES_RES_ID";
        /**
         * Ignored when the filename extra is the empty string.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_BASE+ "SAVE_AFTER_EXPANDING";
        /**
         * Carries PlaylistStatus.name(), which receivers can turn back into the enum with
         * PlaylistStatus.valueOf.
         */
        public static final String EXTRA_STATUS= EXTRA_BASE+ "STATUS";
        
        // SharedPreference for reading/storing state of current item
        private static final String PREFS_NAME= ACTION_BASE.substring(0, ACTION_BASE.length()-1);
        /**
         * PREFS_NAME is ACTION_BASE without its trailing dot, and this key holds the status as an
         * enum constant name.
         */
        private static final String PREF_KEY_STATUS= "STATUS";
        
	/**
	 * IntentService uses the name passed to super as the name of its worker thread.
	 */
	public Audio238112_PlaylistManager() {
		super("Audio238112_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service with a max age of 0, which turns the staleness
	 * check off, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(ACTION_LOAD, null, context, Audio238112_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
                return intent;
	}
        
        /**
         * Returns null when the playlist is stale, missing or fails to read, each of which sets
         * its own status. It also returns null, leaving the status unchanged, when the loader
         * reports it was cancelled after loading.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist playlist= null;
                // A new loader replaces the field on every call, so a cancel or onDestroy acts on
                // the most recent load or save.
                loader= new Playlist.PlaylistLoader();
                if (null != loader) {
                        PlaylistStatus status;
                        try {
                                // The clock is read before loading, so the age is measured against
                                // the time the request started rather than when the read finished.
                                long curMillis= System.currentTimeMillis();
                                loader.load(this, filename);
                                if (!loader.isCancelled() && !loader.hasFailed()) {
                                        // Example: with maxAgeMillis 86400000 and a timestamp
                                        // 90000000 ms before curMillis, ageMillis is 90000000,
                                        // which exceeds the limit, so the result is STALE. A
                                        // negative age means the timestamp lies in the future and
                                        // also counts as stale, while a maxAgeMillis of 0 or less
                                        // skips this test.
                                        long ageMillis= curMillis- loader.timestamp;
                                        if ((0< maxAgeMillis) && ((0> ageMillis) || (ageMillis> maxAgeMillis))) {
                                                // Playlist is too old
                                                setStatus(PlaylistStatus.STALE);
                                                return playlist;
                                        }
                                        // AudioService.onPlaylistLoaded is called here, before
                                        // onHandleIntent sets the static current playlist and
                                        // sends PLAYLIST_LOADED.
                                        playlist= loader.createPlaylist(this);
                                        setStatus(PlaylistStatus.FRESH);
                                        AudioService.onPlaylistLoaded(playlist);
                                } else if (loader.hasFailed()) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                                // A loader that was cancelled and has not failed falls through
                                // both branches and returns null with the status still LOADING;
                                // onHandleIntent then turns that into CANCELLED_LOADING.
                                return playlist;
                        } catch (FileNotFoundException e1) {
                                // Playlist file doesn't exist
                                status= PlaylistStatus.NOT_FOUND;
                        } catch (IOException e) {
                                // FileNotFoundException is a subclass of IOException, so its catch
                                // must stay first for a missing file to report NOT_FOUND rather
                                // than ERROR_LOADING.
                                e.printStackTrace();
                                status= PlaylistStatus.ERROR_LOADING;
                        }
                        // Both catch paths assign status, so it is always set by the time it
                        // reaches this line.
                        setStatus(status);
                }
                return playlist;
        }
        
        /**
         * Load playlist status from shared preferences
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
                // UNKNOWN is returned when nothing has been stored yet.
                PlaylistStatus status= PlaylistStatus.UNKNOWN;
                SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if ((null != prefs) && prefs.contains(PREF_KEY_STATUS)) {
                        // valueOf throws IllegalArgumentException for a string that is not a
                        // PlaylistStatus constant name; setStatus writes only such names, via
                        // name().
                        status= PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }
        
        /**
         * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
         * return true.
         */
        static boolean isLoading(ContextWrapper context) {
                PlaylistStatus status= readStatus(context);
                return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
        }
        
        static boolean isSaving(ContextWrapper context) {
                PlaylistStatus status= readStatus(context);
                return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
        }
        
        static boolean isExpanding(ContextWrapper context) {
                PlaylistStatus status= readStatus(context);
                return (PlaylistStatus.EXPANDING == status);
        }
        
        /**
         * Per-instance copy of the last status set. broadcastError and the NOT_LOADED broadcast
         * read it, so a status must be set before either is sent. A new instance starts at UNKNOWN
         * even when the preferences hold an earlier value.
         */
        private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
        /**
         * Update status in shared preferences and in this service
         */
        private void setStatus(PlaylistStatus status) {
                this.status= status;
                // commit returns only after the write finishes, so readStatus from another
                // component already sees the new value by the time the next broadcast goes out.
                saveStatus(PREF_KEY_STATUS, status);
        }
        
        private void saveStatus(String keyName, PlaylistStatus status) {
                SharedPreferences prefs= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (null != prefs) {
                        SharedPreferences.Editor editor= prefs.edit();
                        if (null != editor) {
                                editor.putString(keyName, status.name());
                                editor.commit();
                        }
                }
        }
        
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist= playlist;
        }
        
        /**
         * Needs a non-null playlist and a non-empty filename. Otherwise it falls through to
         * ERROR_SAVING and an error broadcast that carries the filename only if it is not null.
         */
        private void savePlaylist(final Playlist playlist, final String filename) {
                if ((null != playlist) && (null != filename) && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // The loader wraps the playlist to be written; onDestroy leaves it alone
                        // while the status is SAVING.
                        loader= new Playlist.PlaylistLoader(playlist);
                        if (null == loader) {
                                return;
                        }
                        try {
                                loader.save(this, filename);
                                // On success the method returns here, so the error lines below run
                                // only for bad arguments or an IOException.
                                setStatus(PlaylistStatus.SAVED);
                                broadcastPlaylistSaved(filename);
                                return;
                        } catch (IOException e) {
                                // Unable to save
                                e.printStackTrace();
                        }
                }
                // Error saving playlist
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
        
        private void broadcastPlaylistSaved(String filename) {
                Intent intent= new Intent();
                intent.setAction(INTENT_CATEGORY_PLAYLIST_SAVED);
                // Receivers must list Intent.CATEGORY_DEFAULT in their IntentFilter, because a
                // filter matches only if it contains every category of the intent.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio238112_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
        }
        
        /**
         * The status extra comes from the status field, so callers set the error status first; a
         * null filename or id is left out of the intent.
         */
        private void broadcastError(String filename, String playlistId) {
                Intent intent= new Intent();
                intent.setAction(INTENT_CATEGORY_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio238112_PlaylistManager.EXTRA_STATUS, status.name());
                if (null != filename) {
                        intent.putExtra(Audio238112_PlaylistManager.EXTRA_FILENAME, filename);
                }
                if (null != playlistId) {
                        intent.putExtra(Audio238112_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(intent);
        }
        
        @Override
        public void onCreate() {
                super.onCreate();
                // Local broadcasts stay within this application
                broadcastManager= LocalBroadcastManager.getInstance(this);
        }
        
        /**
         * Called when the service is terminated
         */
        @Override
        public void onDestroy() {
                // Signal any running tasks to cancel
                if (PlaylistStatus.SAVING!= status) {
                        // Don't cancel a save operation, let it finish
                        if ((null!= loader) && 
                            (loader.isPending() || loader.isRunning())) {
                                loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
                        }
                }
                // The expander is cancelled whatever the status, including during an expansion
                // that would save afterwards.
                if ((null!= expander) && 
                    (expander.isPending() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }
        
        @Override
        protected void onHandleIntent(Intent intent) {
                // Each queued intent arrives here on the worker thread in the order it was
                // started; a null intent is ignored.
                if (null!= intent) {
                        final String action= intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                // LOADING is stored before the filename is checked, so isLoading
                                // reports true until the error or result status replaces it.
                                setStatus(PlaylistStatus.LOADING);
                                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                                // Default maximum age is one day
                                final long maxAgeMillis= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                                // A missing or empty filename ends the request with ERROR_LOADING
                                // and an error broadcast, which omits the filename extra when it
                                // is null.
                                if ((null== filename) || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                Playlist playlist= loadPlaylist(filename, maxAgeMillis);
                                // Any of the three flags counts, including a cancelled expander
                                // left from an earlier expand request in this instance.
                                if (cancelled || (loader!= null && loader.isCancelled())
                                              || (expander!= null && expander.isCancelled())) {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                if (null!= playlist) {
                                        if (null != playlist) {
                                                // Broadcast that the playlist was loaded
                                                Intent broadcastIntent= new Intent();
                                                broadcastIntent.setAction(INTENT_CATEGORY_PLAYLIST_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // Also set the current playlist for easy retrieval
                                                currentPlaylist= playlist;
                                                broadcastIntent.putExtra(Audio238112_PlaylistManager.EXTRA_FILENAME, filename);
                                                // Receivers get only the filename and the playlist
                                                // id; the playlist object itself is read through
                                                // getCurrentPlaylist.
                                                broadcastIntent.putExtra(Audio238112_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                } else {
                                        // Broadcast that the playlist could not be loaded
                                        Intent broadcastIntent= new Intent();
                                        broadcastIntent.setAction(INTENT_CATEGORY_PLAYLIST_NOT_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                                        broadcastIntent.putExtra(Audio238112_PlaylistManager.EXTRA_STATUS, status.name());
                                        broadcastIntent.putExtra(Audio238112_PlaylistManager.EXTRA_FILENAME, filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                }
                        } else if (ACTION_EXPAND.equals(action)) {
                                // EXPANDING is stored first, so isLoading, isSaving and
                                // isExpanding all report true during expansion.
                                setStatus(PlaylistStatus.EXPANDING);
                                Playlist playlist= null;
                                // This local shadows the static field of the same name, which is
                                // why the update further down names the class explicitly.
                                Playlist currentPlaylist= getCurrentPlaylist();
                                if (null!= currentPlaylist) {
                                        final String playlistId= currentPlaylist.id;
                                        // A missing resource id extra defaults to 0, and
                                        // getStringArray throws Resources.NotFoundException for 0,
                                        // so all four extras must be supplied.
                                        final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                        final String filename= intent.getStringExtra(EXTRA_FILENAME);
                                        // An empty filename turns saving off; a null filename with
                                        // the flag set still reaches savePlaylist, which then
                                        // reports ERROR_SAVING.
                                        final boolean saveAfterExpanding= ("".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                                        // The cancelled flag is checked once, before any resource
                                        // is read; a later cancel reaches the expander through
                                        // onStartCommand.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, currentPlaylist.id);
                                                return;
                                        } else if (null!= currentPlaylist) {
                                                Resources resources= getResources();
                                                if (null!= resources) {
                                                        // Expand currently set playlist
                                                        expander= new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                                        if (null!= expander) {
                                                                String[] files= resources.getStringArray(filesResId);
                                                                String[] titles= resources.getStringArray(titlesResId);
                                                                String[] descriptions= resources.getStringArray(descriptionsResId);
                                                                String[] trackTypes= resources.getStringArray(trackTypesResId);
                                                                expander.folder = currentPlaylist.folder;
                                                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                                                expander.source = currentPlaylist.source;
                                                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                                                expander.repeatMode = currentPlaylist.repeatMode;
                                                                // playlist stays null here if getResources returned
                                                                // null.
                                                                playlist= expander.expand(files, titles, descriptions, trackTypes).build();
                                                        }
                                                }
                                        }
                                        // A cancel during expand is noticed only after it returns;
                                        // any built playlist is then dropped and the status
                                        // becomes CANCELLED_EXPANDING.
                                        if ((expander!= null) && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                                return;
                                        }
                                        if (null!= playlist) {
                                                // The order is status, AudioService, static field,
                                                // broadcast, then the optional save, so
                                                // PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED,
                                                // and with saving on the final stored status is
                                                // SAVED or ERROR_SAVING.
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // Update currently used playlist
                                                AudioService.onPlaylistExpanded(playlist);
                                                if (null!= playlist) {
                                                        Intent broadcastIntent= new Intent();
                                                        broadcastIntent.setAction(INTENT_CATEGORY_PLAYLIST_EXPANDED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // Also set the current playlist for easy retrieval
                                                        Audio238112_PlaylistManager.currentPlaylist= playlist;
                                                        broadcastIntent.putExtra(Audio238112_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                                // Save expanded playlist to a file
                                                if (saveAfterExpanding) {
                                                        savePlaylist(playlist, filename);
                                                }
                                        } else {
                                                // Reached when no playlist was built.
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                } else {
                                        // With no current playlist there is nothing to expand, and
                                        // the error broadcast carries neither a filename nor an
                                        // id.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // savePlaylist sets SAVING again; a null current playlist or
                                // filename leads to ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                Playlist playlist= getCurrentPlaylist();
                                String filename= intent.getStringExtra(EXTRA_FILENAME);
                                savePlaylist(playlist, filename);                                
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancelling is handled in onStartCommand
                        }
                }  // end if intent not null
        }  // end onHandleIntent

        /**
         * onStartCommand runs on the main thread before the intent is queued, so a cancel takes
         * effect while the worker is still busy instead of waiting behind the task it targets.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (null!= intent) {
                        final String action= intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                // The flag covers a load or expand that has not yet created its
                                // loader or expander; the next two steps stop ones already
                                // created.
                                cancelled= true;
                                if (loader != null) {
                                        loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                // stopSelf leads to onDestroy, which repeats the cancel on a
                                // pending or running loader and expander.
                                stopSelf();
                        }
                }
                // The cancel intent is still passed on to IntentService; if it reaches
                // onHandleIntent, nothing is done with it there.
                return super.onStartCommand(intent, flags, startId);
        }

}  // end class Audio238112_PlaylistManager
