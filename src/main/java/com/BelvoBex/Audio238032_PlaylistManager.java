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
 * A service that asynchronously does playlist operations that could
 * take a long time: loading, saving and expanding.
 * Requests arrive as intents; results and errors are sent back as local
 * broadcasts. "Cancel" requests are handled as soon as they arrive.
 */
public class Audio238032_PlaylistManager extends IntentService {

    /**
     * @return the prefix shared by this manager's actions and broadcasts.
     */
    public static String getPrefix() {
        // Action names are built from this prefix, and broadcast names from it plus "broadcast.",
        // so receivers can filter on it; changing it changes every action string.
        return "com.BelvoBex.Audio238032.PlaylistManager.";
    }

    /** Name of the SharedPreferences file holding the recorded status. */
    private static final String PREFS_NAME = "com.BelvoBex.Audio238032.PlaylistManager";

    // The following extras apply to all intents.
    private static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager";

    /**
     * Name of intent extra parameter - the fully specified name of the
     * playlist file.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    // The following extras apply to the LOAD action.
    /**
     * Name of intent extra parameter for load intents - maximum expiry
     * period, in milliseconds.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // The following extras apply to the EXPAND action.
    /**
     * Name of intent parameter for expand intents - boolean parameter
     * stating whether or not to save the file after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of intent parameter for expand intents - resource id of the
     * files list to use to add missing episodes
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /**
     * Name of intent parameter for expand intents - resource id of the
     * titles list to use to add missing episodes
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /**
     * Name of intent parameter for expand intents - resource id of the
     * descriptions list to use to add missing episodes
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of intent parameter for expand intents - resource id of the
     * track types list to use to add missing episodes
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    // The following extras apply to broadcasts.
    /**
     * Name of intent parameter for broadcast intents - current status of
     * playlist, to indicate success or failure etc. of an operation.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Name of intent parameter for broadcast intents - the id of the
     * playlist concerned.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // All the actions this service can do.
    private static final String ACTION_PREFIX = getPrefix();

    /**
     * Action telling service to asynchronously load a playlist from a theFile.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Action telling service to expand an already-loaded playlist. */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Action telling service to save an already-loaded playlist. */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Action telling service to cancel a load, save or expand operation. */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // All the broadcast actions this service can send.
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Broadcast that the asynchronous request to load has completed with no errors. */
    static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcast that an asynchronous request to load failed. */
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that the playlist has been successfully expanded.
     */
    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast that the playlist has been successfully saved.
     */
    static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast that an error occurred with load, save or expand.
     */
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /** The currently loaded playlist, if any. */
    private static Playlist currentPlaylist;

    /**
     * The current playlist state (UNKNOWN, LOADING, EXPANDING, ERROR_EXPANDING,
     * and so on). The state is also saved to the manager's SharedPreferences
     * so that it can be read without asking the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loads or saves a playlist file.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Expands the current playlist; set only while handling an expand request and read by cancel
     * and destroy from other threads, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /** Utility to make sending local broadcasts easier. */
    private LocalBroadcastManager broadcastManager;
    
    /** Cancel flag - if TRUE, ignore any broadcasts PLAYLIST_LOADED etc. */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.
     */
    public Audio238032_PlaylistManager() {
        // The name given to the IntentService's worker thread; all queued requests run one at a
        // time on it.
        super("Audio238032_PlaylistManager");
    }

    /**
     * Creates an intent suitable for use with startService to load a playlist.
     *
     * @param parms context the intent is created for
     * @param theFile the fully specified name of the file to load
     * @return Intent set to load the playlist from the given file
     */
    static Intent createLoadIntent(Context parms, String theFile) {
        // The explicit component makes the intent reach only this service, whatever the action
        // string.
        Intent result = new Intent(ACTION_LOAD, null, parms, Audio238032_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, theFile);
        // Zero disables the age check in loadPlaylist; an intent without this extra falls back to
        // a one-day limit in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No time limit.
        return result;
    }

    /**
     * Loads a playlist. Note that this method is executed on the Service's
     * own Thread.
     *
     * @param theFile the fully specified name of the theFile to load.
     * @param expires the maximum period, in milliseconds, the stored
     *        playlist is considered valid for.
     * @return the playlist as restored from storage if the serialized file
     *         was found and did not exceed the expiry period specified.
     * @see #status
     */
    private Playlist loadPlaylist(String theFile, long expires) {
        Playlist result = null;
        // A new loader per load replaces any earlier one, so a cancel only affects the load in
        // progress; the null check below can never fail after a constructor.
        loader = new Playlist.PlaylistLoader(); // for use when loading initially.
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                // Open reads the stored timestamp before the playlist body, so a stale file is
                // rejected without reading it all.
                loader.load(this, theFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive expiry period rejects files older than it.
                    long age = loadTime - loader.timestamp;
                    // A negative age means the file claims a time after now, and is treated as
                    // stale too; for example, with expires of 86400000 a file saved 90000000 ms
                    // ago is STALE.
                    if (expires > 0L && (age < 0L || age > expires)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast, which
                        // onHandleIntent sends only after this returns.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is a normal outcome and returns null, which leads to a
                // PLAYLIST_NOT_LOADED broadcast rather than ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end of loader not null.
        return result;
    }

    /**
     * Uses the status as recorded by the Playlist Manager in SharedPreferences
     * to return the current status. Never returns null. It also works
     * if the Service has been stopped.
     *
     * @param context source for the SharedPreferences instance.
     *
     * @return the recorded current status, or UNKNOWN if no preference exists
     *         to track that.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without the key the default stays UNKNOWN; a stored name that is no longer an enum
        // constant makes valueOf throw IllegalArgumentException.
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String theDefault = PlaylistStatus.UNKNOWN.name();
            String statusString = sharedPrefs.getString("STATUS", theDefault);
            // Status is stored by enum name, so renaming a PlaylistStatus constant makes older
            // stored values unreadable.
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Replaces the shared playlist with no broadcast; the static field is shared by every instance
     * of this service in the process.
     */
    static void setCurrentPlaylist(Playlist result) {
        currentPlaylist = result;
    }

    /**
     * Saves the manager's playlist to the given file. Note that this method
     * is executed on the Service's own Thread.
     *
     * @param playlist the playlist to be saved
     * @param theFile the fully specified name of the theFile to use for saving.
     * @see #status
     */
    private void savePlaylist(Playlist playlist, String theFile) {
        // A null or empty file name, or no playlist, fails with ERROR_SAVING before any loader is
        // made, so the file is left untouched.
        if (playlist == null || theFile == null || "".equals(theFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Let the world know we tried to save, but couldn't.
            sendErrorBroadcast(theFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a save run after an expand is seen as SAVING by
            // onDestroy, which then leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, theFile);
                // SAVED is recorded before the broadcast, so a receiver calling readStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(theFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Let the world know we tried to save, but couldn't.
                sendErrorBroadcast(theFile, null);
            }
        }
    }

    /**
     * Sets the current status and logs the fact to SharedPreferences.
     * @param newStatus the status to be recorded.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is written through to SharedPreferences, so the static readers see it even
        // after the service has stopped.
        writeStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String theFile) {
        // Let the world know a save occurred.
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, theFile);
        // Local broadcasts stay within this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Writes an enumeration value to the manager's SharedPreferences.
     *
     * @param extraName the preference key to store the value under.
     * @param newStatus the new value to store.
     */
    private void writeStatus(String extraName, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(extraName, newStatus.name());
                // commit writes synchronously on this worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            } // end editor not null.
        } // end sharedPrefs not null.
    }

    private void sendErrorBroadcast(String theFile, String playlistId) {
        // Let the world know an error occurred.
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status as already set by the caller, so setStatus must run before
        // this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (theFile != null) {
            broadcast.putExtra(EXTRA_FILENAME, theFile);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gives the caller a reference to the current playlist if any. If no
     * playlist has been loaded, the caller is expected to initiate a load
     * by sending a load intent.
     *
     * @return a reference to the manager's current playlist, or NULL if
     *         there is none.
     */
    static Playlist getCurrentPlaylist() {
        // May be null until a load or expand has finished; the field is neither volatile nor
        // synchronized.
        return currentPlaylist;
    }

    /**
     * Indicates if the PlaylistManager's thread is currently busy expanding
     * a playlist, according to the recorded status.
     *
     * @return TRUE if the current status is EXPANDING, FALSE otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it reports EXPANDING even when the service has died
        // mid-expand.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the PlaylistManager's thread is currently busy loading or
     * expanding a playlist.
     *
     * @return TRUE if the current status is LOADING or EXPANDING, FALSE
     *         otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the PlaylistManager's thread is currently busy saving or
     * expanding a playlist.
     *
     * @return TRUE if the current status is SAVING or EXPANDING, FALSE
     *         otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Does basic setup common to all service requests.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running load or update is cancelled; a save is always allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // So as not to corrupt the file entirely, don't cancel saves.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Executes the intent. Note that this is executed by the service's own
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Let the world know we're doing a load.
                setStatus(PlaylistStatus.LOADING);
                final String theFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the playlist expires after one day: 24 * 60 * 60 * 1000 =
                // 86400000 ms.
                final long expires = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (theFile == null || "".equals(theFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Let the world know we tried to load, but couldn't.
                    sendErrorBroadcast(theFile, null);
                } else {
                    // If it works, result is the Playlist as loaded from the theFile.
                    Playlist result = loadPlaylist(theFile, expires);
                    // Cancellation is checked first so a playlist read before the cancel arrived
                    // is thrown away, not published.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Let the world know we tried to load, but couldn't.
                        sendErrorBroadcast(theFile, null);
                    } else if (result == null) {
                        // Let the world know we were unable to load the playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, theFile);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (result != null) {
                            // Let the world know we loaded the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, just before the
                            // broadcast.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcast.putExtra(EXTRA_FILENAME, theFile);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } // end result not null.
                } // end filename was present.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist to expand, as it was when the request arrived.
                final Playlist source = currentPlaylist;
                // If it works, result is the expanded Playlist.
                Playlist result = null;
                // Expansion starts from a snapshot of the shared playlist, so a concurrent
                // setCurrentPlaylist does not change it mid-way.
                if (source != null) {
                    final String sourceId = source.id;
                    // Zero is not a valid resource id, so a missing extra makes getStringArray
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(savePlaylistAs)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Let the world know we tried to expand, but couldn't.
                        sendErrorBroadcast(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id,
                                source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the folder, owner, source and modes of the current one.
                                expander.folder = source.folder;
                                expander.ownerClassName = source.ownerClassName;
                                expander.source = source.source;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                Playlist.PlaylistExpander expanded = expander.expand(files, titles,
                                    descriptions, trackTypes);
                                result = expanded.build();
                            }
                        }
                    }
                    // Cancellation during expansion wins over a built result, so nothing is
                    // published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Let the world know we tried to expand, but couldn't.
                        sendErrorBroadcast(null, sourceId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // Let the world know we expanded the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before it is saved.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpansion) {
                            // Saving runs on this same thread, after the EXPANDED broadcast.
                            savePlaylist(result, savePlaylistAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Let the world know we tried to expand, but failed.
                        sendErrorBroadcast(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Let the world know we tried to expand, but failed.
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Overwritten by savePlaylist, which sets SAVING or ERROR_SAVING itself.
                setStatus(PlaylistStatus.SAVING);
                String theFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, theFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            } // end which action is this anyway?
            } // end intent not null?
    }

    /**
     * Handles cancel requests as soon as they arrive, instead of queueing
     * them for onHandleIntent.
     *
     * @param intent Intent being used to kick off this service.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *        start.
     * @return The return value indicates what semantics the system should use
     *         for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, unlike onHandleIntent, so a cancel
        // reaches work already under way.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Set directly instead of through a method; onHandleIntent reads isCancelled()
                    // to drop the result.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancelled flag stays set for this instance, so later queued requests see it
                // until a new instance starts.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
