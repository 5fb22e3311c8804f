/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and also synchronously in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any context without binding to
 * the service. A loaded or expanded playlist is kept in the static currentPlaylist, which outlives
 * each service instance and feeds later expand and save requests, so a load or setCurrentPlaylist
 * must supply it first. Cancel intents are caught in onStartCommand on the main thread and act on
 * the shared volatile loader, expander and cancelled fields while the worker may still be busy.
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

public class Audio237023_PlaylistManager extends IntentService {
    /**
     * Action names are ACTION_PREFIX plus "action.", and broadcast names add "broadcast." to the
     * same prefix, so both start with what getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.BelvoBex.Audio237023.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This preferences file holds one entry, under the STATUS key, which is the name of the latest
     * PlaylistStatus.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.BelvoBex.Audio237023.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String TAG = Audio237023_PlaylistManager.class.getSimpleName();

    /**
     * It is static so the playlist survives between starts of this service, which IntentService
     * stops once its queue is empty; the worker thread and the static accessors both read and
     * replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * these objects while onHandleIntent uses them on the worker thread; each load or save
     * replaces loader, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this; it is checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio237023_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(TAG);
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist started this way
     * loads whatever its age; intents without the extra get the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context, Audio237023_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * Returns null when loading is cancelled, fails, the file is missing or the data is stale;
     * all but a cancel change the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist retval = null;

        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the age counts from when the request began
                // rather than from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: no playlist; only a failure changes the status
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Example: with the default max of 86400000 and a saved timestamp 90000000 ms
                    // before now, age is 90000000, which is above the max, so the status is STALE
                    // and the result is null; a timestamp in the future gives a negative age and
                    // is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        newStatus = PlaylistStatus.STALE;

                    } else {
                        retval = loader.createPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        // AudioService is told before setStatus runs, so during this call the
                        // stored status is still LOADING.
                        AudioService.onPlaylistLoaded(retval);
                    }
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is kept apart from other I/O errors, so receivers of
                // PLAYLIST_NOT_LOADED can tell NOT_FOUND from ERROR_LOADING through the status
                // extra.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return retval;
    }

    /**
     * Returns the status the service last committed, or UNKNOWN when nothing has been stored yet;
     * valueOf throws on a name that is not a PlaylistStatus constant, which writeStatus never
     * stores because it writes name().
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            retval = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and no file work is done; on success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus newStatus;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a cancel or onDestroy during the save targets this
            // saving loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_SAVING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(final PlaylistStatus pStatus) {
        status = pStatus;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String keyArg, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyArg, status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // sends its broadcast, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets one ERROR broadcast cover cancelled, load, expand and save
        // failures; the filename and playlist id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end by
        // saving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; pending or running loads are marked cancelled, and an
        // active expander is cancelled whatever the status.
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
                // LOADING is stored first, so isLoading reports true for the whole load, and the
                // filename check below overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation overrides whatever loadPlaylist stored, including FRESH after a
                    // successful load, because this check runs before the result is looked at.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The shared playlist is copied once here, so a concurrent setCurrentPlaylist does
                // not change the playlist partway through the expand.
                final Playlist playlist = currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);

                if (playlist == null) {
                    final String playlistId;
                    PlaylistStatus newStatus;
                    playlistId = null;
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);

                    broadcastError(null, playlistId);
                } else {
                    final String playlistId = playlist.id;

                    // Each id must name a string-array resource; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    PlaylistStatus newStatus;
                    Playlist expandedPlaylist = null;

                    // A cancel that has already arrived stops the expand here before any resources
                    // are read, and the return skips the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the source playlist's folder,
                                    // owner class, source, shuffle mode and repeat mode.
                                    expander.folder = playlist.folder;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // This check comes before the result check, so an expander cancelled partway
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        newStatus = PlaylistStatus.EXPANDED;
                        setStatus(newStatus);

                        // AudioService hears of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        // Saving moves the stored status on from EXPANDED to SAVED or ERROR_SAVING
                        // and sends a second broadcast, either SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist turns this request into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker sees these cancellations through the checks in loadPlaylist and
                // onHandleIntent once the current load or expand returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues the cancel intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
