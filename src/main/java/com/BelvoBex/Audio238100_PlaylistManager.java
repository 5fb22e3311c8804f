/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action. Loading reads a file with Playlist.PlaylistLoader and checks its age. Expanding
 * builds a larger playlist from string-array resources with Playlist.PlaylistExpander, and saving
 * writes the current playlist back to a file. The current playlist is held in a static field, and
 * every status change is written to private SharedPreferences so that static helpers such as
 * isLoading can read it from any context. Cancel requests are handled in onStartCommand on the
 * main thread, so they can reach a loader or expander that is already running on the worker
 * thread.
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

public class Audio238100_PlaylistManager extends IntentService {
    
    /**
     * Prefix shared by every action and broadcast name below; getActionPrefix returns it as is.
     */
    private static final String ACTION_PREFIX = 
        "com.BelvoBex.Audio238100.PlaylistManager.";
    
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL does its real work in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT. LOADED carries the
     * filename and playlist id, while NOT_LOADED carries the status and the filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * ERROR always carries EXTRA_STATUS, plus the filename and/or the playlist id when they are
     * known.
     */
    public static final String BROADCAST_ERROR = 
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Read only for ACTION_LOAD. Zero or a negative value turns off the age check in loadPlaylist,
     * and MAX_PLAYLIST_AGE_MILLIS is used when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays used by ACTION_EXPAND; each defaults to 0 when absent and is
     * passed straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When true, ACTION_EXPAND also saves the expanded playlist under EXTRA_FILENAME; an empty
     * filename forces it off.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L; // 1 day
    
    /**
     * Static, so it outlives each service instance. It is set after a successful load or expand
     * and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    
    private static final String PREFS_NAME = 
        "com.BelvoBex.Audio238100.PlaylistManager";
    
    private static final String STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status that broadcasts read; other components read the stored
     * copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    public Audio238100_PlaylistManager() {
        super("Audio238100_PlaylistManager");
    }
    
    /**
     * Max age 0 disables the age check, so a load built here accepts the file however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio238100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;        
    }

    /**
     * Returns a playlist only if the loader finished without being cancelled or failing and its
     * timestamp is within maxAgeMillis. Otherwise it returns null and records the reason as STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load returns null without touching status, and the
     * caller then records the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the time spent reading the file does not count
                // toward the playlist's age.
                long timestampMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = timestampMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
                    // now, the age exceeds the limit, so the result is STALE. A timestamp in the
                    // future gives a negative age, which is also stale unless the check is
                    // disabled.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the value written by saveStatus and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. Success broadcasts SAVED and
     * returns early. A rejected input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy sees this loader; onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Memory and preferences are updated together so that static queries agree with what
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows on this thread.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status at the time of the call, so receivers learn why the request ended.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as true for isLoading and for isSaving alike.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled and a live expander is cancelled; a loader
        // used for saving is left alone while status is SAVING.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLIS);
                if (filename != null &&
                    !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any source is checked before the result, so a cancelled
                    // request never reports LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null playlist without a cancel is reported as NOT_LOADED with the
                        // status loadPlaylist recorded, such as STALE or NOT_FOUND.
                        Intent broadcastFailureIntent = new Intent();
                        broadcastFailureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastFailureIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastFailureIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastFailureIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist; without one it ends with ERROR_EXPANDING and
                // an error broadcast that has no id.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist currentPlaylist = Audio238100_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A null filename leaves the flag as given, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }
                    // A cancel that has already arrived stops the work before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the id, name, folder, owner, source, shuffle
                                // mode and repeat mode of the current playlist, then expands it
                                // with the four arrays and builds the result.
                                expander = 
                                    new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String [] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    expander.folder = currentPlaylist.folder;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    expander.source = currentPlaylist.source;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    playlist = expander.expand(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during expansion takes precedence
                    // over a built playlist.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // The order is: store EXPANDED, notify AudioService, replace the current
                        // playlist and broadcast, then optionally save. The save moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist rejects its inputs and moves straight
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio238100_PlaylistManager.getCurrentPlaylist();
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
             // already set via onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the cancel is delivered rather than after the queued work,
        // so it reaches the loader or expander in use. The cancelled flag then stays set for this
        // instance.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels whatever is still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
