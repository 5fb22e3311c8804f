/*
 * Runs playlist work in the background as an IntentService: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. onHandleIntent
 * handles one queued intent at a time on the worker thread, while onStartCommand handles CANCEL at
 * once on the main thread by flagging the loader and expander that the worker checks. Each step
 * records its progress as a PlaylistStatus in a private preferences file, so the static
 * isExpanding-style queries can read it from any context. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in a static field that later EXPAND and SAVE intents
 * use.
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

public class Audio237029_PlaylistManager extends IntentService {

    private static final String INTENT_ACTION_PREFIX = "com.BelvoBex.Audio237029.PlaylistManager.action.";
    static final String BROADCAST_ACTION_PREFIX = "com.BelvoBex.Audio237029.PlaylistManager.broadcast.";

    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
     */
    static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers registered in this app's process.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status name set while loading, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    /**
     * Long value; 0 or less turns the staleness check off. When the extra is absent, LOAD uses one
     * day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used with EXTRA_FILENAME, which names the output file.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The file holds a single key, STATUS, whose value is a PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME = "com.BelvoBex.Audio237029.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
 
    /**
     * The worker thread assigns these while onStartCommand and onDestroy read them on the main
     * thread; volatile makes the newest reference visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread. The worker checks it after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status; broadcastError and the NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist assign it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager; 

    public Audio237029_PlaylistManager() {
        super("Audio237029_PlaylistManager");
    }

    /**
     * A max age of 0 accepts the file however old it is, unlike the one-day default used when the
     * extra is missing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio237029_PlaylistManager.INTENT_ACTION_LOAD, null, context,
                Audio237029_PlaylistManager.class);
        intent.putExtra(Audio237029_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio237029_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the file passes
     * the age check; otherwise it returns null and the status says why. A cancel without a failure
     * leaves the status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylistFile(String fileName, long ageMaxMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: max age 86400000 (one day) and a timestamp two days before now
                    // gives an age of 172800000, which is over the max, so the status becomes
                    // STALE and null is returned. A negative age, meaning a timestamp after now,
                    // is STALE as well.
                    final long age = now - loader.timestamp;
                    if ((ageMaxMillisecs > 0) && ((age < 0) || (age > ageMaxMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Returns UNKNOWN when the key is absent. valueOf needs the stored string to be an exact
     * constant name, which storeStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The prefix that this manager's action and broadcast names begin with; screens pass it to
        // AudioService as the playlist manager prefix. It is not the name of the preferences file
        // (PREFERENCES_NAME) that storeStatus writes to.
        return "com.BelvoBex.Audio237029.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * errorSaving is cleared only after both the save and the SAVED broadcast finish. A null
     * playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an error
     * broadcast without a playlist id.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean errorSaving = true;

        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader. onDestroy leaves this one uncancelled while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                	loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    errorSaving = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            final String playlistId = null;
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, playlistId);
        }
    }

    /**
     * Updates the field and the preferences together, so checks inside the service and readStatus
     * from elsewhere agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    /**
     * broadcastManager is assigned in onCreate, which the framework runs before any intent reaches
     * onHandleIntent.
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status so a receiver can tell which failure happened. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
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
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers depend on this assignment.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any long-running task(s) before being destroyed
        if (status != PlaylistStatus.SAVING) {
            // Reached only when the status is not SAVING, so a save in progress is not marked
            // cancelled. A pending or running load is.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long ageMaxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // 1 day
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylistFile(fileName, ageMaxMillisecs);
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // during loading turns even a successful load into CANCELLED_LOADING.
                    if (cancelled || 
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, fileName);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // No playlist and no cancel: the status chosen in loadPlaylistFile goes
                        // out in EXTRA_STATUS.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // A missing or empty file name skips loading and reports ERROR_LOADING.
                    final String playlistId = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, playlistId);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion builds on whatever playlist was last loaded, expanded or set; without
                // one it fails at once.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;

                // Each id must name a string-array resource, because getStringArray is called with
                // it; the extras default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also requires the name to be non-empty; savePlaylist then rejects a null
                // name as ERROR_SAVING.
                final boolean savePlaylistAfterExpanding =
                        (!"".equals(outputFileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before the expansion begins ends here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String fileName = null;
                    broadcastError(fileName, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                        		originalPlaylist.title);
                        if (expander != null) {
	                        final String[] files = resources.getStringArray(filesResId);
	                        final String[] titles = resources.getStringArray(titlesResId);
	                        final String[] descriptions = resources.getStringArray(descriptionsResId);
	                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        // The expanded playlist keeps the original's folder, owner class,
	                        // source, shuffle and repeat modes; the constructor already took its
	                        // id and title.
	                        expander.folder = originalPlaylist.folder;
	                        expander.ownerClassName = originalPlaylist.ownerClassName;
	                        expander.source = originalPlaylist.source;
	                        expander.shuffleMode = originalPlaylist.shuffleMode;
	                        expander.repeatMode = originalPlaylist.repeatMode;
	                        expandedPlaylist = expander.expand(files, titles,
	                        		descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is never published even
                // if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String fileName = null;
                    broadcastError(fileName, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order: EXPANDED is persisted, AudioService is told, currentPlaylist is
                    // replaced and broadcast, and then an optional save moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, outputFileName);
                    }
                } else {
                    final String fileName = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(fileName, playlistId);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // SAVING is persisted before savePlaylist checks its arguments; invalid ones
                // change it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once even while
     * onHandleIntent is busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancel long-running task (if any) and stop service
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, and onDestroy then repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including CANCEL, which is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
