/*
 * Performs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, with onHandleIntent choosing the path by action. Each stage records progress
 * through setStatus, which keeps a volatile copy and persists the enum name in SharedPreferences
 * so the static readStatus helpers can check it from any context. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The current playlist lives in a
 * static field: LOAD stores it, EXPAND reads and replaces it, and SAVE writes it out. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it can reach the loader or
 * expander the worker is running.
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

public class Audio236279_PlaylistManager extends IntentService {
    private static final String CLASSNAME = "com.BelvoBex.Audio236279.PlaylistManager";
    /**
     * Actions and broadcasts use PACKAGE_PREFIX, e.g. PACKAGE_PREFIX + "action.LOAD", while extras
     * use the separate EXTRA_PREFIX, so senders and receivers must pair each key with the right
     * prefix.
     */
    private static final String PACKAGE_PREFIX = CLASSNAME + ".";
    private static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager.";

    /**
     * Static so it outlives this instance: an IntentService stops once its queue is empty, and a
     * later EXPAND or SAVE still finds what LOAD stored.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; storage holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Latest stage reached; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Raised by a CANCEL intent on the main thread and checked by the worker after a load and
     * before an expand.
     */
    private volatile boolean cancelled = false;

    public Audio236279_PlaylistManager() {
        super("Audio236279_PlaylistManager");
    }

    /**
     * Lets other classes build action and broadcast names, such as getPackagePrefix() +
     * "broadcast.PLAYLIST_LOADED", for their intent filters.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still active while status is SAVING is left alone so a write in progress is not
        // marked cancelled; otherwise any active loader or expander is stopped along with the
        // service.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent may be busy on the worker thread, so cancellation is applied here, before
        // the intent joins the queue, to reach the loader or expander already running.
        if (null != intent) {
            if ((PACKAGE_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (null != storage) { storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (null != expander) { expander.cancel(); }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is handed to the superclass, which queues it for
        // onHandleIntent; there CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) { return; }
        final String action = intent.getAction();
        if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // A missing extra falls back to this default; createLoadIntent passes 0, which
            // loadPlaylist treats as no age limit.
            final long maxAgeMilliseconds = intent
                    .getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                            86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING at once.
            if ((null != filename) && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation counts if the flag, the loader or the expander shows it, and it
                // wins even when a playlist was read; the result is a CANCELLED_LOADING error
                // broadcast.
                if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Here status already tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                if (null == playlist) {
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction(PACKAGE_PREFIX
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
                    notLoaded.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                };
                // Stored before the broadcast so a receiver reacting to PLAYLIST_LOADED finds it
                // through getLoadedPlaylist.
                setLoadedPlaylist(playlist);
                if (null != playlist) {
                    // notify application that playlist has been loaded
                    final Intent loaded = new Intent();
                    loaded.setAction(PACKAGE_PREFIX
                            + "broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                            filename);
                    loaded.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getLoadedPlaylist();
            // EXPAND works on the playlist stored by an earlier LOAD or EXPAND; with none, it
            // reports ERROR_EXPANDING without filename or id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four array ids are needed: a missing extra leaves 0, and getStringArray on id 0
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // Only the flag together with a non-empty filename asks for a save; a null filename
            // also passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources res = getResources();
                if ((null != res) && (null != playlist)) {
                    // The expander goes into the field before expand runs, so a CANCEL or
                    // onDestroy arriving meanwhile can stop it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (null != expander) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the folder, owner, source and modes of the current one.
                        expander.folder = playlist.folder;
                        expander.ownerClassName = playlist.ownerClassName;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel during expansion discards even a fully
            // built playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // the service is told about the expanded playlist
                AudioService.onPlaylistExpanded(newPlaylist);
                playlist = newPlaylist;
                if (null != playlist) {
                    final Intent expanded = new Intent();
                    expanded.setAction(PACKAGE_PREFIX
                            + "broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast, so
                    // receivers and a later SAVE see it.
                    setLoadedPlaylist(playlist);
                    expanded.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }
                // The save follows the broadcast and moves status on from EXPANDED to SAVED or
                // ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is currently stored; with none, or with no filename,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
            // do nothing
        }

    }

    /**
     * Returns a playlist only when it loads without cancel or failure and passes the age check;
     * otherwise null, with status left at STALE, NOT_FOUND or ERROR_LOADING, and on cancel no
     * status is set here, so it stays LOADING. The new loader goes into storage first so cancel
     * paths can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load so time spent loading does not count toward the playlist's
                // age.
                final long baseTime = System.currentTimeMillis();
                storage.load(this, filename);
                if ((!storage.isCancelled()) && (!storage.hasFailed())) {
                    final long milliseconds = baseTime - storage.timestamp;
                    // Example: with maxAge 60000 and a timestamp 30000 ms before baseTime, the age
                    // 30000 passes as FRESH; at 90000 it is STALE, as is a timestamp later than
                    // baseTime, which gives a negative age. A maxAge of 0 or less accepts any age.
                    if ((maxAgeMilliseconds <= 0) || ((milliseconds >= 0) && (milliseconds <= maxAgeMilliseconds))) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Errors are recorded after the try so each failing path sets status once.
            if (null != errorStatus) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Checks its input, then wraps the playlist in a new loader kept in storage, where onDestroy
     * sees status SAVING and leaves it running; each outcome sends a SAVED or ERROR broadcast with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (null == storage) { return; }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by saveStatus, so any context in the app can check it even after
     * the service has stopped; a missing key gives UNKNOWN, and a stored name maps back through
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASSNAME, MODE_PRIVATE);
        if (null == prefs) { return unknownStatus; }
        if (!prefs.contains("STATUS")) { return unknownStatus; }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory field, used by broadcasts, and the persisted copy, used by readStatus,
     * in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(CLASSNAME, MODE_PRIVATE);
        if (null == prefs) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
            editor.putString(key, newStatus.name());
            // commit writes synchronously, so the new status is stored before the worker moves on.
            editor.commit();
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent notLoaded = new Intent();
        notLoaded.setAction(PACKAGE_PREFIX
                + "broadcast.PLAYLIST_SAVED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(notLoaded);
    }

    /**
     * Every error broadcast carries the status name, which tells receivers which stage failed or
     * was cancelled; filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notLoaded = new Intent();
        notLoaded.setAction(PACKAGE_PREFIX
                + "broadcast.ERROR");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            notLoaded.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notLoaded.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(notLoaded);
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check, so any playlist that loads without cancel or failure counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(PACKAGE_PREFIX + "action.LOAD", null, context,
                Audio236279_PlaylistManager.class); 
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
