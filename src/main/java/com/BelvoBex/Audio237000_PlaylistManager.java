/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every request first writes a PlaylistStatus
 * through setStatus, which keeps it in a field and in SharedPreferences. That lets the static
 * helpers getStatus, isLoading, isExpanding and isSaving read progress from any ContextWrapper
 * without a service instance. A successful load or expansion replaces the static currentPlaylist,
 * which a later expansion or save then works on. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the service and cancels the active loader or expander while
 * onHandleIntent may still be busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio237000_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.BelvoBex.Audio237000.PlaylistManager.";
    private static final String LOADED_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.BelvoBex.Audio237000.PlaylistManager.broadcast";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager.extra";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + ".STATUS";

    /**
     * Static so it survives the service instance, which IntentService stops once its queue is
     * empty; the worker thread writes it and the static getter reads it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Keep a copy of the current status of this service
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PERSISTENT_STATE_PREFIX = "com.BelvoBex.Audio237000.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Set only in onStartCommand and never cleared in this class, so once set it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    public Audio237000_PlaylistManager() {
        super("Audio237000_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service by class, so it does not depend on
     * intent resolution.
     */
    static Intent createLoadIntent(Context packageContext, String fileName) {
        Intent loadIntent = new Intent(LOADED_ACTION, null, packageContext, Audio237000_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age is above 0; the one-day default in onHandleIntent applies only to intents that
        // lack this extra.
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return loadIntent;
    }

    /**
     * Returns the built playlist, or null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND. If the loader was cancelled without failing, it returns null and leaves the
     * status at LOADING, and onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist pTemp = null;
        if (playlistLoader != null) {
            try {
                // The clock is read before loading starts, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age
                    // is over the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    pTemp = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pTemp);
                } else {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            } catch (FileNotFoundException ferror) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                pTemp = null;
            }
        }
        return pTemp;
    }

    /**
     * Reads the persisted value, not the instance field, so it works from any component and
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                context.getSharedPreferences(PERSISTENT_STATE_PREFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            String strValue = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(strValue);
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name passes through to here, for example from an expansion with
        // saving turned on, and is reported as ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist items to a new file
        boolean done = false;
        // The saver is stored in the shared loader field. While the status is SAVING, onDestroy
        // leaves it alone, but a cancel request still marks it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                done = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ferror) {
                ferror.printStackTrace();
            }
        }
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds the status extra of the error and not-loaded broadcasts, so this must run
     * before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);

    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(PERSISTENT_STATE_PREFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the status is already stored by the time the
                // broadcast that follows is sent and getStatus is called.
                spe.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, for example NOT_FOUND or CANCELLED_EXPANDING, so
        // receivers can tell failures apart.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
        // in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper packageContext) {
        PlaylistStatus status = getStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sent broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is allowed to finish, but a pending or running load is marked cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOADED_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Loads are checked in this order: cancellation first, then a playlist was
                // returned, then failure. A stale result reaches the not-loaded broadcast with
                // STALE in its status extra.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist temp = loadPlaylist(fileName, maxAgeMillisecs);
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancelled!
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (temp != null) {
                        if (temp != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(PLAYLIST_LOADED_BROADCAST);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = temp;
                            intent1.putExtra(FILENAME_EXTRA, fileName);
                            intent1.putExtra(PLAYLIST_ID_EXTRA, temp.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // It's not valid
                        Intent intent1 = new Intent();
                        intent1.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(STATUS_EXTRA, status.name());
                        intent1.putExtra(FILENAME_EXTRA, fileName);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // not a valid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last successful load or expansion left
                // behind.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes this test, so only an empty name blocks the save.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist p2 = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (playlistExpander != null) {
                                // All four resource ids must name string arrays, because the 0
                                // defaults are not resolved to anything.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These settings are copied onto the expander so the expanded
                                // playlist keeps the source playlist's folder, owner, source,
                                // shuffle and repeat settings.
                                playlistExpander.folder = p.folder;
                                playlistExpander.ownerClassName = p.ownerClassName;
                                playlistExpander.source = p.source;
                                playlistExpander.shuffleMode = p.shuffleMode;
                                playlistExpander.repeatMode = p.repeatMode;
                                p2 = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during the expand call,
                    // so this is checked before the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist. The
                        // broadcast below carries the id of the expanded playlist.
                        AudioService.onPlaylistExpanded(p2);

                        if (p2 != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the optional save, so
                            // listeners and savePlaylist both get the expanded playlist.
                            currentPlaylist = p2;
                            intent1.putExtra(PLAYLIST_ID_EXTRA, p2.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(p2, fileName);
                        }
                    } else {
                        // error occurred
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current, and savePlaylist reports ERROR_SAVING when
                // none has been loaded.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still inside a load or expansion. The queued CANCEL intent then
            // does nothing in onHandleIntent.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf here lets the service be destroyed once the worker returns, and
                // onDestroy then cancels anything that is still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
