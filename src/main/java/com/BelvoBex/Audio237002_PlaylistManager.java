/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks loadPlaylist, the expand
 * branch or savePlaylist by action, and each step records progress through setStatus, which keeps
 * the status in a volatile field and in private SharedPreferences so the static status queries
 * work from other components. A successful load or expand replaces the static current playlist,
 * which a later expand or save reads. Cancel requests skip the queue in onStartCommand and flag
 * the loader, expander and cancelled fields that the worker checks.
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

public class Audio237002_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read again in onDestroy, so it is volatile; broadcastError
     * and the not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are set by onStartCommand on the main thread while onHandleIntent may be reading
     * them on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Sets max age to 0, which turns the staleness check in loadPlaylist off, unlike the 24 hour
     * default onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.BelvoBex.Audio237002.PlaylistManager.action.LOAD", null, context, Audio237002_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load neither failed nor was cancelled and passed the age
     * check; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * after a cancel so the caller's cancel check decides.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try
        {
            // Taken before the load, so age is measured from the start of this request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
                long age = now - loader.timestamp;
                // A max age of zero or less disables the staleness check
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the stored status instead of the field, so callers need no service instance; UNKNOWN
     * when nothing is stored, and valueOf turns back the enum name putStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.BelvoBex.Audio237002.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A null playlist or null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING when save
     * throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * broadcastError reads the field, so the status must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.BelvoBex.Audio237002.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause of the error from this status name.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    public static String getPrefix()
    {
        return "com.BelvoBex.Audio237002.PlaylistManager.";
    }
    
    public Audio237002_PlaylistManager()
    {
        super("Audio237002_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is not marked cancelled here; a pending or running load or expand is.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.BelvoBex.Audio237002.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
            // Without the extra the default is 86,400,000 ms, that is 24 hours.
            long maxAge = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked before the null test so a cancelled load reports CANCELLED_LOADING, not
            // PLAYLIST_NOT_LOADED.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The broadcast includes the status loadPlaylist left behind (STALE, NOT_FOUND or
            // ERROR_LOADING).
            if (playlist == null)
            {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                return;
            }
            if (playlist != null)
            {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                // playlist.
                setCurrentPlaylist(playlist);
                playlistLoadedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
                playlistLoadedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
                return;
            }
        }
        else
        {
            if ("com.BelvoBex.Audio237002.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept because a successful expand replaces the current playlist before the error
                // broadcasts below could use it.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the folder, owner, source and modes of the current one.
                            expander.folder = playlist.folder;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander discards even a playlist it managed to build.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save moves the status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else
                {
                    // Reached when resources were null or the build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if ("com.BelvoBex.Audio237002.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Without a current playlist or filename, savePlaylist turns this SAVING into
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
        // Cancelling is handled in onStartCommand
        "com.BelvoBex.Audio237002.PlaylistManager.action.CANCEL".equals(action);
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel takes
     * effect at once; super still queues the intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.BelvoBex.Audio237002.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
