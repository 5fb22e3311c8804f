/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist on top of the current one from four string-array resources,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts that carry
 * the filename, the playlist id or the status name. Successful loads and expansions replace the
 * static currentPlaylist, which other components share. Every status change is also written to
 * private SharedPreferences, so the static getStatus, isLoading and isExpanding helpers work from
 * any ContextWrapper without a service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which flips the volatile flag and worker states that the worker thread checks
 * after loading and around expanding.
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
 * {@link Audio238010_PlaylistManager} helper IntentService that loads (from files) and saves {@link Playlist}s.
 * It is also capable of expanding {@link Playlist}s from String arrays provided by calling Activities/Components.
 */
public class Audio238010_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = 
        "com.BelvoBex.Audio238010.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.BelvoBex.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR_LOADING =
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String PLAYLIST_MANAGER_PREFS_BASE_KEY = 
        "com.BelvoBex.Audio238010.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    /**
     * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms. It is used only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives service instances. It is set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread; it mirrors the value persisted under KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load, save or expand replaces the worker held here, so that onStartCommand and
     * onDestroy on the main thread can reach and cancel whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a CANCEL intent and never cleared within this instance, so every later LOAD or EXPAND
     * this instance handles ends as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio238010_PlaylistManager() {
        super(Audio238010_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets max age 0, which makes loadPlaylist skip the age test, so a file loaded through this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = 
            new Intent(
                    Audio238010_PlaylistManager.ACTION_LOAD, null, context, Audio238010_PlaylistManager.class);
        loadIntent.putExtra(Audio238010_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(
                Audio238010_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                0l);
        return loadIntent;
    }

    /**
     * Returns the playlist, or null when the loader was cancelled or failed, when the file is
     * missing or unreadable, or when the data is too old; the failure reason is recorded with
     * setStatus, except after a plain cancel, whose status onHandleIntent sets.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before load(), so the time spent reading the file does not count toward the
            // playlist's age.
            long loadTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            // Cancelled or failed
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancel without a failure leaves the status at LOADING; onHandleIntent then
                // sees loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example with maxAgeMillis 86,400,000: a timestamp 90,000,000 ms before
            // loadTimeMillis gives an age over the maximum, so STALE. A timestamp later than
            // loadTimeMillis gives a negative age and is also STALE. A maxAgeMillis of 0 or less
            // skips both tests.
            long playlistAgeMillis = loadTimeMillis - loader.timestamp;
            if ((maxAgeMillis > 0) 
                    && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE); // Too old!
                return playlist;
            }
            else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent runs its cancel check
                // and sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException fne) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf can parse the stored value because
     * putStatusPref writes only enum names under KEY_STATUS.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audio238010_PlaylistManager.PLAYLIST_MANAGER_PREFS_BASE_KEY,
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio238010_PlaylistManager.KEY_STATUS)) {
            status = 
                PlaylistStatus.valueOf(prefs.getString(
                        Audio238010_PlaylistManager.KEY_STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components set the playlist that EXPAND builds on and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        return;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status moves through SAVING to SAVED or ERROR_SAVING, and the outcome is
     * broadcast either way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // Error!
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast Error
            broadcastError(filename, null);


            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared loader field; because the status is SAVING, onDestroy leaves this
        // loader uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast Saved
            broadcastSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast ERROR
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Must run before broadcastError, because broadcastError copies this.status into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(Audio238010_PlaylistManager.KEY_STATUS, status);
        return;
    }

    private void broadcastSaved(String filename) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(Audio238010_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio238010_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * one sees the new value.
     */
    private void putStatusPref(String prefName, PlaylistStatus prefValue) {
        SharedPreferences defaultPrefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_BASE_KEY,
                MODE_PRIVATE);
        if (defaultPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = defaultPrefs.edit();
        if (editor != null) {
            editor.putString(prefName, prefValue.name());
            editor.commit();
        }
        
        return;
    }


    /**
     * Sends ACTION_ERROR_LOADING for load, save and expand failures alike, so receivers tell them
     * apart by the EXTRA_STATUS name. The filename and the playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(Audio238010_PlaylistManager.ACTION_ERROR_LOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio238010_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio238010_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio238010_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding =
            getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean isLoading = 
            status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING;
        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean isSavingOrExpanding = 
            status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All the broadcast helpers use this manager; onCreate runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            // Don't try to cancel the loader while content is being saved
            if ((loader != null) 
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status.
        if ((expander != null) 
             && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        android.content.Intent broadcastIntent;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // While the file is read, the persisted LOADING status makes isLoading return true for
            // other components.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                // Broadcast
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Check if cancel or destroy requested
            if (cancelRequested || 
                    
                    (  (loader != null) 
                    && ( (loader.isCancelled()))
                    )

                    
                    || 
                    ( (expander != null) && (expander.isCancelled())   )
                    ) {

                // Any cancel wins over the load result: a CANCEL intent, or onDestroy cancelling
                // either worker. A loaded playlist is dropped, currentPlaylist keeps its old
                // value, and the error broadcast carries CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast
            if (playlist != null) {
                broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist for EXPAND and SAVE.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
                broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason recorded during loading, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // EXPAND builds on the current playlist; without one it ends in ERROR_EXPANDING, and
            // the error broadcast has neither a filename nor an id.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                String originalPlaylistId = originalPlaylist.id;
                // Each of the four ids must name a string-array resource. The default 0 names
                // none, and Resources.getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(Audio238010_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio238010_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descrsResId= intent.getIntExtra(Audio238010_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = 
                    intent.getIntExtra(
                            Audio238010_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
                            0);
                String saveFilename = intent.getStringExtra(
                            Audio238010_PlaylistManager.EXTRA_FILENAME);
                boolean save = false;
                // Save is honoured unless the filename is empty. If save is true and the filename
                // is missing, the call reaches savePlaylist, which reports ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    save = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                // A CANCEL already received by this instance stops the expansion before any
                // resources are read.
                if (cancelRequested) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else {
                    if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand() runs, so a
                            // CANCEL or onDestroy that arrives meanwhile can cancel it.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, 
                                    originalPlaylist.name);
                            if (expander != null) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expanded playlist keeps the folder, owner, source and modes of the current one.
                                expander.folder = originalPlaylist.folder;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                expander.source = originalPlaylist.source;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                playlist = expander.expand(tracks, titles, descrs, types).build();
                            }
                        }
                    }
                }

                // Check if expanding was cancelled
                if ((expander != null) 

                         && (expander.isCancelled())
                         
                        ) {

                    // A cancel during expand() discards the result, even if a playlist was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast 
                    if (playlist != null) {
                        broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The swap happens just before the broadcast, so receivers that call
                        // getCurrentPlaylist() get the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the EXPANDED broadcast, so receivers get
                    // ACTION_PLAYLIST_EXPANDED first and then a saved broadcast or an error
                    // broadcast.
                    if (save) {
                        savePlaylist(playlist, saveFilename);
                    }
                }
                else {
                    // Reached when getResources() returned null or building gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast
                    broadcastError(null, originalPlaylistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Broadcast
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist, so onDestroy spares the loader even during the
            // argument checks.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
        return;
    }


    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once rather
     * than waiting behind the work it cancels. The intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) 
                && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelRequested = true;

            // Cancel the loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {

                // Cancel the expander as well
                expander.cancel();
            }

            // stopSelf() stops the service without waiting for queued intents, which leads to
            // onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
