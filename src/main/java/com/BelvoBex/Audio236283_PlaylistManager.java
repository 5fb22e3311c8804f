/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Every step passes through setStatus, which
 * keeps the status in a volatile field and also in private preferences, so broadcasts carry the
 * latest status and other components can poll it through readStatus and the is...-helpers. A
 * successful load or expansion replaces the static currentPlaylist and is handed to AudioService.
 * Expand and save both act on that shared playlist, so a playlist must be loaded or set before
 * them. Cancel requests skip the queue in onStartCommand and flag whichever loader or expander is
 * in use.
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
 * A service loading, expanding and saving playlists in a background thread.
 * <p>
 *      The service exports a broadcast with status and extra data.
 *      This status can also be read in a SharedPreference so that any activity
 *      may restore its state when being recreated:
 *          {@link #readStatus(android.content.ContextWrapper)}
 * </p>
 */
public class Audio236283_PlaylistManager extends IntentService {
    /**
     * Action strings are built from getPackagePrefix while the class initializes, and
     * onHandleIntent and onStartCommand compare incoming intents against them with equals.
     */
    private static final String ACTION_LOAD =
        getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getPackagePrefix() + "action.CANCEL";

    /**
     * Extra keys used both by request intents and by outgoing broadcasts, so receivers must read
     * filename, status and playlist id with these same strings.
     */
    private static final String EXTRA_FILENAME =
        "com.BelvoBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
        "com.BelvoBex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * ERROR and PLAYLIST_NOT_LOADED broadcasts carry the status name, which tells receivers what
     * kind of failure happened.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader the current load or save is using, so a cancel from the main thread
     * can mark that loader CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives between service instances. It is set by a successful load or
     * expansion, or by setCurrentPlaylist, and it is the input of expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super labels the worker thread that IntentService creates.
     */
    public Audio236283_PlaylistManager() {
        super("Audio236283_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so any readable file loads.
     */
    static Intent createLoadIntent(Context context,
                                   String playlist) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio236283_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on stale, cancelled, failed, missing or unreadable input; the status saved
     * before returning tells these cases apart.
     */
    private Playlist loadPlaylist(String playlist, long maxAge) {
        // Stored in the field before loading, so onStartCommand can cancel this load while load()
        // is running.
        loader = new Playlist.PlaylistLoader();

        Playlist p = null;
        if (loader != null) {
            try {
                PlaylistStatus stale = PlaylistStatus.STALE;

                // start is read before load(), so the age measures how old the stored data was
                // when the request began.
                long start = System.currentTimeMillis();
                loader.load(this, playlist);
                // A cancelled load that did not fail keeps the status at LOADING and returns null.
                // onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is the request start minus the loader's timestamp. With maxAge 1000,
                    // start 5000 and timestamp 3500, age is 1500 and the result is STALE. A
                    // timestamp later than start gives a negative age, which is also stale. A
                    // maxAge of 0 or less skips the check.
                    long age = start - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(stale);
                        return p;
                    }
                    // FRESH is set and AudioService is told only after the playlist is built.
                    // onHandleIntent sets currentPlaylist later.
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Returns UNKNOWN when the key is absent. The file name and the STATUS key must match
     * saveStatus. valueOf would throw IllegalArgumentException for a string that names no
     * constant, but saveStatus stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.BelvoBex.Audio236283.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Static so that the static action and broadcast constants can call it during class
     * initialization.
     */
    public static String getPackagePrefix() {
        return "com.BelvoBex.Audio236283.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String playlist) {
        if (p == null || playlist == null || "".equals(playlist)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlist, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means a cancel during the save reaches this loader. onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlist);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(playlist);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlist, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay in step. Set
     * the status before broadcasting an error, because the broadcast copies this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus already returns the new value by the time the
     * next broadcast goes out.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.BelvoBex.Audio236283.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, value.name());
        edit.commit();
    }

    /**
     * A null filename or id is left out of the intent, while the STATUS extra is always added.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any component can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onHandleIntent only runs after onCreate. Every broadcast stays inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is running is not interrupted on destroy. Only pending or running loads and
        // expansions are flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && ( loader.isRunning() || loader.isPending() ) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the status does not change.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding returns true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            String playlist = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is missing, since createLoadIntent always
            // sets 0.
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (playlist == null || "".equals(playlist)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlist, null);
                return;
            }

            Playlist p = loadPlaylist(playlist, maxAge);

            // The cancel check comes before the null check, so a cancelled load reports
            // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlist, null);
                return;
            }

            if (p != null) {
                if (p != null) {
                    Intent result_intent = new Intent();
                    result_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = p;
                    result_intent.putExtra(EXTRA_FILENAME, playlist);
                    result_intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                    broadcastManager.sendBroadcast(result_intent);
                }
            } else {
                // Reached for stale, missing or failed loads. The STATUS extra, for example STALE
                // or NOT_FOUND, tells receivers which case it was.
                Intent result_intent = new Intent();
                result_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                result_intent.putExtra(EXTRA_STATUS, status.name());
                result_intent.putExtra(EXTRA_FILENAME, playlist);

                broadcastManager.sendBroadcast(result_intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is set before currentPlaylist is checked, so a missing playlist goes
            // straight from EXPANDING to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = currentPlaylist;
            String playlistId = null;
            if (p != null) {
                playlistId = p.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four ids must name string arrays: getStringArray throws
            // Resources.NotFoundException for the default 0 or for any id that is not a string
            // array.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null here, not empty, so save can still be true. In that case
            // savePlaylist reports ERROR_SAVING.
            boolean save =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander copies the current playlist's folder, owner, source, shuffle
                    // and repeat settings, so the expanded playlist keeps them.
                    expander = new Playlist.PlaylistExpander(p.id, p.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.folder = p.folder;
                        expander.ownerClassName = p.ownerClassName;
                        expander.source = p.source;
                        expander.shuffleMode = p.shuffleMode;
                        expander.repeatMode = p.repeatMode;
                        expanded = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Checked after expand() returns, so a cancel during expansion discards the result and
            // leaves currentPlaylist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent result_intent = new Intent();
                    result_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist switches to the expanded copy only on success, so later SAVE
                    // requests write the expanded version.
                    currentPlaylist = expanded;
                    result_intent.putExtra(EXTRA_PLAYLIST_ID,
                            expanded.id);

                    broadcastManager.sendBroadcast(result_intent);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before the
                // SAVED or error broadcast. The status moves on to SAVING.
                if (save) {
                    savePlaylist(expanded, filename);
                }
            } else {
                //curPlaylist unchanged if error expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is SAVING even when savePlaylist fails at once on a null playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds at this moment, which may be an expansion from
            // an earlier request.
            Playlist p = currentPlaylist;
            String playlist = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(p, playlist);
        } else if (ACTION_CANCEL.equals(action)) {
            //handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while work is still running on the worker thread instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; //for moment when handling ACTION_EXPAND|LOAD
                    //and loader|expander set to null
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf, onDestroy again cancels anything still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
