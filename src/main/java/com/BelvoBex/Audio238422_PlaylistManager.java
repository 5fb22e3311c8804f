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
 * This service loads, expands and saves Playlists.
 */
public class Audio238422_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and the preference file name derive from this prefix, so changing it
     * renames all of them together.
     */
    private static final String actionPrefix = "com.BelvoBex.Audio238422.PlaylistManager.";

    /**
     * Name of the shared preference file.
     */
    private static final String preferenceFileName = actionPrefix.substring(0,actionPrefix.length() - 1);

    /**
     * Name of the action to load a playlist from a file.
     */
    static final String action_load = actionPrefix + "action.LOAD";

    /**
     * Name of the action to expand the playlist, populating it from string array resources and optionally saving it after it is expanded.
     */
    static final String action_expand = actionPrefix + "action.EXPAND";

    /**
     * Name of the action to save the currently loaded playlist.
     */
    static final String action_save = actionPrefix + "action.SAVE";

    /**
     * Name of the action to cancel the current operation.
     */
    static final String action_cancel = actionPrefix + "action.CANCEL";

    /**
     * Name of an Intent extra key (for a boolean value).  If the extra with this key is specified and
     * its boolean value is true, the playlist will be saved after it is expanded.  This extra can be
     * included in the action_expand action described above.
     */
    static final String extra_save_after_expanding = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of an Intent extra key (for a String value).  The filename of the playlist to load or save.
     * It is also part of some of the broadcast events listed below.
     */
    static final String extra_filename = "com.BelvoBex.PlaylistManager.extra.FILENAME";

    /**
     * Name of an Intent extra key (for a String value).  The ID of the playlist concerned.  It is
     * part of some of the broadcast events listed below.
     */
    static final String extra_playlist_id = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of an Intent extra key (for a long value).  This value is used by the load action
     * described above, and is the maximum age of a cached Playlist object in milliseconds.  If a
     * playlist was cached more than this many milliseconds before the time of the request, the
     * Playlist will not be loaded from the cache.  A value of zero or less means no limit.
     */
    static final String extra_max_age_milliseconds = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of an Intent extra key (for a String value).  This extra is present in the error and
     * not-loaded broadcast events listed below, and is the current PlaylistStatus, as a name of one
     * of the values in the enumeration.
     */
    static final String extra_status = "com.BelvoBex.PlaylistManager.extra.STATUS";

    /**
     * Names of Intent extra keys (for int values) holding the string array resource IDs used by the
     * action_expand action described above.
     */
    static final String extra_files_res_id = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of 0 from getIntExtra means the extra was absent; the expand step passes it straight
     * to getStringArray.
     */
    static final String extra_titles_res_id = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    static final String extra_descriptions_res_id = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extra_track_types_res_id = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcast intent action sent when a playlist is loaded successfully.  The playlist can be
     * found in the PlaylistManager's static member variable accessible via a static getter method.
     * The extra_playlist_id extra in this Intent contains the playlist's ID.
     */
    static final String broadcast_playlist_loaded = actionPrefix + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent action sent when a playlist could not be loaded.
     *
     * The extra_status extra in this Intent contains the playlist's status.
     */
    static final String broadcast_playlist_not_loaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent action sent when an operation failed or was cancelled.
     */
    static final String broadcast_error = actionPrefix + "broadcast.ERROR";

    /**
     * Broadcast intent action sent when a playlist was expanded successfully.
     */
    static final String broadcast_playlist_expanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent action sent when a playlist was saved successfully.
     */
    static final String broadcast_playlist_saved = actionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request on the main thread and read by the worker; it is never reset, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save, so cancellation only reaches whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current playlist.
     */
    private static Playlist lastPlaylist;

    /**
     * Assigned in onCreate; the broadcast helpers assume onCreate has run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read the current status from the shared preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the file holds no status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(preferenceFileName,MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name no longer matches an enum constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Is a playlist currently being expanded?
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently loading?
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being saved?
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the PlaylistManager's broadcast intent action prefix.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Creates an intent to load a playlist from a file.
     *
     * @param context The context
     * @param filename The filename
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(action_load,null,context,Audio238422_PlaylistManager.class);
        result.putExtra(extra_filename,filename);
        // Multiplying by zero gives a max age of 0, which means no limit, so a load started
        // through this method never reports STALE.
        result.putExtra(extra_max_age_milliseconds,0 * 24L * 60 * 60 * 1000);
        return result;
    }

    /**
     * Constructor for PlaylistManager.
     */
    public Audio238422_PlaylistManager() {
        super("Audio238422_PlaylistManager");
    } // End of Audio238422_PlaylistManager constructor.

    /**
     * Load a playlist in a background thread.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Stored in the field before opening so a cancel arriving during open can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so that the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this,filename);

                if ( !loader.isCancelled() && !loader.hasFailed()) {
                    // Unless loading was cancelled or failed...

                    long ageOfCachedPlaylist = now - loader.timestamp;
                    // A negative age means the cached timestamp lies in the future; that is
                    // treated as stale, like one older than maxAge. For example, with maxAge
                    // 86400000 an age of 90000000 is stale.
                    if (maxAge > 0 && (ageOfCachedPlaylist < 0 || ageOfCachedPlaylist > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only reached when maxAge <= 0 or the age falls within 0..maxAge.
                        Playlist playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService.
                        AudioService.onPlaylistLoaded(playlist);

                        result = playlist;
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass;
                // reversing the order would hide NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on cancel, failure, stale data or an exception; the caller tells these apart
        // through status and loader state.
        return result;
    } // End of loadPlaylist() method.

    /**
     * Write a status value to the shared preferences file.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(preferenceFileName,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,value.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Set the current status and also store it in the shared preferences file.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        // Keeps the in-memory field and the persisted value together; the static is* queries read
        // only the persisted one.
        writeStatus("STATUS",newStatus);
    }

    /**
     * Broadcast a broadcast_playlist_saved message.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_playlist_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_filename,filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a broadcast_error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(broadcast_error);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers must set the status before
        // broadcasting.
        errorIntent.putExtra(extra_status,status.name());
        if (filename != null) {
            errorIntent.putExtra(extra_filename,filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(extra_playlist_id,playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Return the current playlist loaded into the PlaylistManager process' memory.
     *
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Store a playlist in the lastPlaylist variable.
     *
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    } // End of onCreate() method.

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stop any work still in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            boolean isWorkInProgress = loader.isPending() || loader.isRunning();
            if (isWorkInProgress) {
                // Cancelling the loader means setting its state directly; the expander instead
                // exposes cancel().
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            boolean isWorkInProgress = expander.isPending() || expander.isRunning();
            if (isWorkInProgress) {
                expander.cancel();
            }
        }
        super.onDestroy();
    } // End of onDestroy() method.

    /**
     * Save a playlist to a file in a background thread.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean savedOK = false;
        // A null or empty filename, or no playlist, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel reaches this saving loader rather than
            // an earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this,filename);
                    savedOK = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (savedOK) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    } // End of local savePlaylist() method.

    /**
     * The body of the IntentService's thread of execution.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_filename);
                // When the extra is absent the default is one day, 24*60*60*1000 = 86400000 ms.
                long maxAge = intent.getLongExtra(extra_max_age_milliseconds,24L * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {

                    Playlist playlist = loadPlaylist(filename,maxAge);

                    // Checked after loading so a cancel that arrived mid-load is reported as
                    // CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(broadcast_playlist_loaded);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers can fetch the playlist with
                            // getLastPlaylist straight away.
                            setLastPlaylist(playlist);

                            loadIntent.putExtra(extra_filename,filename);
                            loadIntent.putExtra(extra_playlist_id,playlist.id);

                            // Broadcast that the playlist has been loaded, so that any receivers can
                            // use it.
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(broadcast_playlist_not_loaded);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set in loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell why the load failed.
                        notLoadedIntent.putExtra(extra_status,status.name());
                        notLoadedIntent.putExtra(extra_filename,filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; without one
                // it fails with ERROR_EXPANDING.
                Playlist playlist = getLastPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;

                    int playlistFilesId = intent.getIntExtra(extra_files_res_id,0);
                    int playlistTitlesId = intent.getIntExtra(extra_titles_res_id,0);
                    int playlistDescriptionsId = intent.getIntExtra(extra_descriptions_res_id,0);
                    int playlistTrackTypesId = intent.getIntExtra(extra_track_types_res_id,0);
                    String filename = intent.getStringExtra(extra_filename);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding,false);

                    final Playlist expandedPlaylist;

                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);

                            if (expander != null) {

                                String[] playlistFiles = resources.getStringArray(playlistFilesId);
                                String[] playlistTitles = resources.getStringArray(playlistTitlesId);
                                String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsId);
                                String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesId);

                                // These fields are copied from the source playlist so that the
                                // expanded playlist keeps them.
                                expander.folder = playlist.folder;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                expandedPlaylist = expander.expand(playlistFiles,playlistTitles,playlistDescriptions,playlistTrackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result, so a cancelled expander wins even if it returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Always set the status as cancelled even if the PlaylistExpander didn't
                        // get a chance to finish its work before being cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (expandedPlaylist != null) {
                        // Only set the PlaylistManager's status and populate the lastPlaylist variable if
                        // a valid Playlist instance was returned from PlaylistExpander.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to AudioService.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(broadcast_playlist_expanded);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the unexpanded playlist, so a later save or expand works on
                            // the expanded one.
                            setLastPlaylist(expandedPlaylist);

                            loadIntent.putExtra(extra_playlist_id,expandedPlaylist.id);

                            // Broadcast that the playlist has been expanded, so that any receivers can
                            // use it.
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }


                        if (savePlaylistAfterExpanding) {
                            // Runs synchronously on this worker thread, so the saved broadcast
                            // follows the expanded broadcast.
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                String filename = intent.getStringExtra(extra_filename);
                savePlaylist(playlist,filename);
            } else if (action_cancel.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    } // End of onHandleIntent() method.

    /**
     * Called when the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && action_cancel.equals(intent.getAction())) {
            // Handled here on the main thread because onHandleIntent only runs once the current
            // work finishes, which is too late to interrupt it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, which queues it; onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    } // End of onStartCommand() method.

} // End of PlaylistManager class.
