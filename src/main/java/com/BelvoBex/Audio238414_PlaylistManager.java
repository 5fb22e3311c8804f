/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents whose actions all start with getActionPrefix(). Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static query
 * methods can read it from any ContextWrapper, and each outcome is reported through
 * LocalBroadcastManager. The static currentPlaylist is shared: a successful load or expand
 * replaces it, and expand and save work on whatever it holds, so a load or setCurrentPlaylist must
 * come first. A cancel intent is acted on in onStartCommand on the main thread, flagging the
 * loader or expander while the worker is still busy.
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

public class Audio238414_PlaylistManager extends IntentService {

    // Actions
    private static final String    ACTION_SAVE        = "action.SAVE";
    private static final String    ACTION_LOAD        = "action.LOAD";
    private static final String    ACTION_EXPAND      = "action.EXPAND";
    private static final String    ACTION_CANCEL      = "action.CANCEL";

    // Broadcasts
    private static final String    BROADCAST_PLAYLIST_NOT_LOADED      = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String    BROADCAST_PLAYLIST_LOADED          = "broadcast.PLAYLIST_LOADED";
    private static final String    BROADCAST_PLAYLIST_EXPANDED        = "broadcast.PLAYLIST_EXPANDED";
    private static final String    BROADCAST_PLAYLIST_SAVED           = "broadcast.PLAYLIST_SAVED";
    private static final String    BROADCAST_ERROR                    = "broadcast.ERROR";

    // Preference key of the stored status
    private static final String    EXTRA_STATUS       = "STATUS";

    /**
     * Set by a cancel intent and checked by onHandleIntent after loading and before expanding;
     * nothing in this class clears it, so it lasts for the rest of this service instance.
     */
    private volatile boolean       cancelled;

    /**
     * Shared by all instances and by callers of setCurrentPlaylist and getCurrentPlaylist; expand
     * and save read it, and a successful load or expand replaces it.
     */
    private static Playlist        currentPlaylist;

    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts put its name in their
     * STATUS extra.
     */
    private volatile PlaylistStatus    status        = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it CANCELLED
     * while the worker thread runs it; savePlaylist reuses the field for the loader that writes
     * the file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Kept in a field for the same reason as playlistLoader, so a cancel from the main thread can
     * reach an expand in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reads the persisted status instead of a service field, so it works without a running
     * instance; like the two checks below, it reports the last status written, which stays stored
     * after the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, on
     * cancel, leaves the status as it was for the caller to resolve. Age is measured from the time
     * taken before the load: with now 1,000,000 and timestamp 900,000 the age is 100,000 ms, fresh
     * under the one-day limit of 86,400,000. A maxAgeMillis of zero or less skips the check; a
     * negative age, a timestamp after now, counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving during the load can mark it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAgeMillis = now - playlistLoader.timestamp;

                    if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method relies on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread takes intents
            // one by one and would reach the cancel only after the running load or expand had
            // ended.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a file write in progress can
        // finish; the expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                // LOADING is written before the filename check so the query methods report loading
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day; createLoadIntent sends 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", (cons_1Day));
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: a playlist returned before the flag was
                    // seen is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast playlist loaded complete message
                            Intent completeBroadcastIntent = new Intent();
                            completeBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            completeBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
                            completeBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(completeBroadcastIntent);
                        }
                    }
                    else {
                        Intent notLoadedBroadcastIntent = new Intent();
                        notLoadedBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason loadPlaylist set, such as STALE or NOT_FOUND.
                        notLoadedBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
                        notLoadedBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources; a missing extra leaves 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int filenamesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] filenames = res.getStringArray(filenamesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the folder, owner, source,
                                    // shuffle and repeat modes of the current one; only id and
                                    // title go through the constructor.
                                    playlistExpander.folder = playlist.folder;
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast playlist expanded complete message
                            Intent completeBroadcastIntent = new Intent();
                            completeBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            completeBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(completeBroadcastIntent);
                        }

                        // Runs only after the expanded broadcast, and saves the expanded playlist
                        // already stored in currentPlaylist.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set yet, so there is no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                    // Saves whatever currentPlaylist holds; savePlaylist reports an error when it
                    // is null or the filename is null or empty.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = currentPlaylist;
                    final String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");

                    savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Invalid input or an IOException ends in ERROR_SAVING plus an error broadcast; success sets
     * SAVED and sends the saved broadcast. SAVING is set here as well because the expand path
     * calls this directly.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built from the playlist does the writing and sits in playlistLoader,
            // which onDestroy leaves running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusToPrefs(EXTRA_STATUS, newStatus);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, such as action.LOAD or
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.BelvoBex.Audio238414.PlaylistManager.";
    }

    /**
     * Sent for every failure and cancellation; filename and playlist id are added only when
     * non-null, while STATUS always names the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences("com.BelvoBex.Audio238414.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent completeBroadcastIntent = new Intent();
        completeBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeBroadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(completeBroadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.BelvoBex.Audio238414.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(EXTRA_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio238414_PlaylistManager() {
        super("Audio238414_PlaylistManager");
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default age limit for load intents.
     */
    private static final long cons_1Day   = (24 * 60 * 60 * 1000);

    /**
     * Builds an explicit load intent with a max age of 0, so the file is accepted however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio238414_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
