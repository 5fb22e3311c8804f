/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences, so readStatus and the isLoading, isExpanding
 * and isSaving helpers can check progress from any context. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A loaded or expanded playlist replaces the
 * static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist must come before them. Cancel intents are acted on in onStartCommand, because
 * a queued cancel would only run after the work it is meant to stop.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 */
public class Audio236278_PlaylistManager extends IntentService {

    /** Holds the current playlist. */
    private static Playlist currentPlaylist;

    // actions handled by the service:
    private static final String BASE_ACTION = "com.BelvoBex.Audio236278.PlaylistManager.";
    /**
     * Action strings all start with BASE_ACTION, the same prefix getActionPrefix hands out.
     */
    private static final String ACTION_LOAD   = BASE_ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE   = BASE_ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";

    // parameters sent to the service:
    private static final String BASE_EXTRA = "com.BelvoBex.PlaylistManager.";
    /**
     * Extra keys use BASE_EXTRA, a different prefix from the actions, so senders and receivers
     * must use these exact constants.
     */
    private static final String EXTRA_FILENAME              = BASE_EXTRA + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = BASE_EXTRA + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = BASE_EXTRA + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = BASE_EXTRA + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = BASE_EXTRA + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = BASE_EXTRA + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = BASE_EXTRA + "extra.SAVE_AFTER_EXPANDING";

    // broadcasts sent by the service:
    private static final String BROADCAST_PLAYLIST_LOADED      = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED       = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                = BASE_ACTION + "broadcast.ERROR";
    /**
     * EXTRA_FILENAME is reused in broadcasts alongside these two keys.
     */
    private static final String EXTRA_PLAYLIST_ID              = BASE_EXTRA + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                   = BASE_EXTRA + "extra.STATUS";

    /**
     * The preferences file name is BASE_ACTION without its trailing dot, giving
     * "com.BelvoBex.Audio236278.PlaylistManager".
     */
    static final String PLAYLIST_MANAGER_PREFS = BASE_ACTION.substring(0, BASE_ACTION.length() - 1);
    /**
     * This is the only key written; it holds the name() of the latest status, which readStatus
     * turns back into the enum.
     */
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Set in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread. The in-memory status belongs to
     * this service instance only; the preference copy outlives it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio236278_PlaylistManager() {
        super("Audio236278_PlaylistManager");
    }

    /**
     * Returns an intent suitable for loading a saved playlist.
     *
     * @param context           The calling context
     * @param filename          The filename to load
     *
     * @return                  The intent needed to start the service.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio236278_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this
        // extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed loads; the status field says
     * which, except for cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist fromFilePlaylist = null;
        // The loader is stored in the field before loading starts, so onStartCommand or onDestroy
        // can mark it CANCELLED while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the start. For
                // example, a timestamp of 1000 and a timeOfLoad of 5000 give an age of 4000, which
                // is FRESH under a one-day limit. A timestamp later than timeOfLoad gives a
                // negative age, which counts as STALE whenever maxAgeMillis is positive.
                long timeOfLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageOfPlaylist = timeOfLoad - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (ageOfPlaylist >= 0L && ageOfPlaylist <= maxAgeMillis)) {
                        fromFilePlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before it is returned and
                        // broadcast.
                        AudioService.onPlaylistLoaded(fromFilePlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return fromFilePlaylist;
    }

    /**
     * Return the status of the most recent operation.
     *
     * @param context   The context to read the status from.
     *
     * @return          The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been written yet. Otherwise valueOf reverses the name()
        // stored by writeStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return BASE_ACTION;
    }

    /**
     * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE work on. It is shared by
     * every instance of the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into the shared field; onDestroy leaves it uncancelled while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // A successful save returns here, so the lines below run only for invalid input or
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps two copies of the status: the field, which broadcastError and the not-loaded broadcast
     * read, and the preference, which other components read through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already current when the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened. Filename and playlist id
        // are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and also as saving in isSaving.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled, so the loader is left alone while status is SAVING. A
        // pending or running expander is cancelled in every case.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading reports true
                // immediately.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; buildLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first because a cancelled load returns null with
                    // status still LOADING. This branch turns that into CANCELLED_LOADING and an
                    // error broadcast instead of a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist. When it is null, the outer else
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each id names a string array resource that is read below and handed to
                    // expand; a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it, ending in ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancelled flag set by onStartCommand is checked before any expansion
                    // work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel arriving during expand can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies folder, owner class, source, shuffle mode and repeat
                                // mode, so the expanded playlist keeps the settings of the one it
                                // came from.
                                expander.folder = playlistToExpand.folder;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.source = playlistToExpand.source;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast is sent
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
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
                // A null currentPlaylist here leads savePlaylist to report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, even while onHandleIntent
        // is still busy with an earlier one, so a cancel takes effect at once. It sets the flag
        // and marks the active loader and expander as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the intent, but the ACTION_CANCEL branch in onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
