/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a stored playlist and rejects
 * it if too old, EXPAND builds a fuller playlist from four string-array resources and may save it,
 * and SAVE writes the cached playlist to a file. Each step records a PlaylistStatus in a field and
 * in SharedPreferences, so the static checks can read it from any Context. Each outcome goes out
 * as a local broadcast carrying the status, filename or playlist id. Loaded and expanded playlists
 * go into a static cache used by later EXPAND and SAVE requests. CANCEL intents are handled in
 * onStartCommand.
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
 * A type of {@link IntentService} that loads, expands and saves a playlist in a background
 * thread, and broadcasts messages when a playlist is loaded, expanded or saved, or when
 * an error occurs. Running tasks can be cancelled by sending an {@code action.CANCEL} intent.
 */
public class Audio238426_PlaylistManager extends IntentService {

    // ACTIONS
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    // EXTRAS
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // BROADCASTS
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    // SHARED PREFERENCES
    private static final String SHARED_PREFS = "com.BelvoBex.Audio238426.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";


    // Used locally for caching the current playlist
    private static Playlist currentPlaylist;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so once set every later intent this instance handles is treated as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader ran last, for reading or for saving, so that a CANCEL and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public Audio238426_PlaylistManager() {
        super(Audio238426_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio238426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so a load started with
        // this intent accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Static accessor method that returns the current playlist or <tt>null</tt> if one isn't
     * loaded yet.
     *
     * @return The current playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static accessor method. A more granular check to see if a playlist is being loaded
     * or is expanding (returns <tt>true</tt> if so).
     *
     * @param ctx The calling Context.
     * @return <tt>true</tt> if the current playlist is loading or expanding, <tt>false</tt>
     * otherwise.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A more granular check to see if a playlist is saving &mdash; including during
     * expansion (returns <tt>true</tt> if the playlist is currently saving or expanding).
     *
     * @param ctx The calling Context.
     * @return <tt>true</tt> if the current playlist is saving or expanding, <tt>false</tt> otherwise.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts here as well because an expand request can finish by calling
        // savePlaylist.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored strings come from persistStatus as
     * enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.BelvoBex.Audio238426.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

         // Created before any intent is handled, since every broadcast in onHandleIntent goes
         // through it; these broadcasts stay within the app's process.
         broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // CANCEL MANAGER TASKS THAT ARE STILL RUNNING --- a running save is not cancelled
        if (status != PlaylistStatus.SAVING) {

            // WE MIGHT HAVE BEEN PRE-EMPTED
            if (playlistStore != null) {
                // Marking the loader CANCELLED lets the worker's isCancelled checks after load()
                // see it; skipped while SAVING so that a save started on the worker thread is not
                // marked.
                if ((playlistStore.isPending() || playlistStore.isRunning())) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // CANCEL EXPANDER
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                // Unlike the loader, the expander is cancelled whatever the status, so the
                // worker's post-expansion check reports CANCELLED_EXPANDING.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the extras are read, so isLoading reports true for the
                // whole request, including the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, playlists older than one day (86400000 ms) are
                // treated as stale; createLoadIntent passes 0, which accepts any age.
                long maxAgeOfFiles = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeOfFiles);

                    // Any of three cancellation signals overrides the load result: the instance
                    // flag from a CANCEL intent, a loader marked CANCELLED, or an expander left
                    // cancelled in the field.
                    if (!cancelled
                            && !((playlistStore != null) && (playlistStore.isCancelled()))
                            && !((expander != null) && (expander.isCancelled()))) {

                        if (playlist != null) {
                            if (playlist != null) {
                                // NOTIFY WHOEVER IS LISTENING THAT THE PLAYLIST IS LOADED
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a successful, uncancelled load replaces the cached
                                // playlist.
                                currentPlaylist = playlist;

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                            return;

                        } else {
                            // NOTIFY WHOEVER IS LISTENING THAT THE PLAYLIST IS NOT LOADED
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells listeners why nothing was loaded, for example STALE
                            // when the stored copy is too old, NOT_FOUND when the file is missing,
                            // or ERROR_LOADING when the read fails.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);

                            return;
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    // A null or empty filename never reaches the loader; when it was null the
                    // error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist expanded = null;
                String playlistId;

                // Expansion works only on the playlist cached by an earlier load or
                // setCurrentPlaylist; with none cached it fails at once with ERROR_EXPANDING and
                // no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra yields 0, which is not a valid resource id, so all four array
                // ids have to be supplied for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so saveAfter can be true and
                // savePlaylist then reports ERROR_SAVING; an empty filename skips the save.
                boolean saveAfter = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // A CANCEL received before expansion starts ends the request here, with the cached
                // playlist's id in the error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the volatile field before expand runs, so a
                        // CANCEL arriving during expansion can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Folder, owner, source, shuffle and repeat settings of the cached
                            // playlist are copied onto the expander before expand and build are
                            // called.
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            playlistExpander.source = playlist.source;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            expanded = playlistExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // WE MIGHT'VE BEEN PRE-EMPTED
                if ((expander != null) && (expander.isCancelled())) {
                    // Checked after expansion because cancel() may have been called from
                    // onStartCommand or onDestroy while expand was running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        // NOTIFY WHOEVER IS LISTENING THAT THE PLAYLIST IS EXPANDED
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expanded;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfter) {
                        // Saving runs on this same worker thread; savePlaylist moves the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is cached; with none cached, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a CANCEL takes effect here at once instead of waiting in the queue behind the running
        // job.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the loader and expander
            // cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeOfPlaylist) {
        Playlist playlist = null;

        // A fresh loader per request; keeping it in the field lets a CANCEL and onDestroy reach it
        // while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is taken before the read, so the time load() spends does not add to the
                // computed age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // WE MIGHT'VE BEEN PRE-EMPTED
                if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                    // A failed read sets ERROR_LOADING; a cancelled one returns null without
                    // changing status, so the caller's cancellation check decides what is
                    // broadcast.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;

                } else {
                    // With the default max age of 86400000 ms, a playlist stamped 90000000 ms ago
                    // is STALE and one stamped 3600000 ms ago is FRESH; a timestamp in the future
                    // gives a negative age, which is also STALE, and a max age of 0 or less skips
                    // the check.
                    long ageOfPlaylistInMillisecs = (currentTimeMillis - playlistStore.timestamp);
                    if ((maxAgeOfPlaylist > 0) && ((ageOfPlaylistInMillisecs < 0) || (ageOfPlaylistInMillisecs > maxAgeOfPlaylist))) {
                        // IF THE AGE OF THIS PLAYLIST DEFINITION EXCEEDS THE (SET) MAXIMUM
                        // (OR ITS AGE CANNOT BE DETERMINED) FINISH EARLY
                        setStatus(PlaylistStatus.STALE);
                        return playlist;

                    } else {
                        // LOAD THIS PLAYLIST
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; listeners then get a
                // not-loaded broadcast with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a loader built from the playlist and stored in the field in
            // place of any reader; onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached by every path that did not return after a save: null playlist, null or empty
        // filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, which is why every caller sets the status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

}
