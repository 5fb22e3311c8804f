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
 * Runs each LOAD, EXPAND and SAVE request one at a time on the IntentService worker thread. Status
 * is stored in shared preferences so static callers can read it without a service instance. CANCEL
 * is handled in onStartCommand, on the main thread.
 */
public class Audio237002_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy (main thread) read or change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared, so it affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the playlist between requests. LOAD and EXPAND replace it; SAVE writes it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A max age of 0 turns off the staleness check, so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent localIntent = new Intent("com.BelvoBex.Audio237002.PlaylistManager.action.LOAD", null, context, Audio237002_PlaylistManager.class);
        localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. The reason is in the
     * stored status, except for cancellation, which the caller detects.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist localPlaylist = null;
        try
        {
            // The clock is read before reading the file, so the age does not include the time
            // spent reading.
            long l1 = System.currentTimeMillis();
            loader.load(this, filename);
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
                // Age = start time minus the file's stored timestamp. With a max age of 86400000
                // (24 h), a file written 25 h earlier is STALE. A negative age means the timestamp
                // is in the future, which also counts as stale.
                long l2 = l1 - loader.timestamp;
                // A max age of zero or less disables the staleness check
                if ((maxAge > 0L) && ((l2 < 0L) || (l2 > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return localPlaylist;
                }
                localPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before the caller sets the current playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(localPlaylist);
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return localPlaylist;
        }
        catch (FileNotFoundException localFileNotFoundException)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
    }
    
    /**
     * Reads the status from shared preferences, so it reflects the most recent setStatus in this
     * process even after the service has stopped. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = context.getSharedPreferences("com.BelvoBex.Audio237002.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            localPlaylistStatus1 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus1;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus localPlaylistStatus = getStatus(context);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, so while expanding, both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus localPlaylistStatus = getStatus(context);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * the file.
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
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * The in-memory field and the stored copy are updated together, so broadcasts and static
     * readers see the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.BelvoBex.Audio237002.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made straight after sees the
                // new value.
                localEditor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * The broadcast carries the current status name, so setStatus must come before this call. The
     * file name and the playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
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
        // While SAVING, the loader is left alone so a write in progress is not marked cancelled on
        // destroy.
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
        String str1 = intent.getAction();
        if ("com.BelvoBex.Audio237002.PlaylistManager.action.LOAD".equals(str1))
        {
            setStatus(PlaylistStatus.LOADING);
            String str4 = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
            // A missing extra gives a max age of 86400000 ms (24 h). createLoadIntent always sets
            // 0, which turns the check off.
            long l = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str4 == null) || ("".equals(str4)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str4, null);
                return;
            }
            Playlist localPlaylist5 = loadPlaylist(str4, l);
            // Checked after loading, so a CANCEL that arrived mid-read sends an error broadcast
            // instead of LOADED or NOT_LOADED.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str4, null);
                return;
            }
            // The broadcast includes the status loadPlaylist left behind (STALE, NOT_FOUND or
            // ERROR_LOADING).
            if (localPlaylist5 == null)
            {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                localIntent2.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
                localIntent2.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", str4);
                broadcastManager.sendBroadcast(localIntent2);
                return;
            }
            if (localPlaylist5 != null)
            {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced before receivers get the broadcast, so they can
                // fetch it.
                setCurrentPlaylist(localPlaylist5);
                localIntent1.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", str4);
                localIntent1.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", localPlaylist5.id);
                broadcastManager.sendBroadcast(localIntent1);
                return;
            }
        }
        else
        {
            if ("com.BelvoBex.Audio237002.PlaylistManager.action.EXPAND".equals(str1))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist1 = getCurrentPlaylist();
                // EXPAND works on the playlist left by a previous LOAD or EXPAND. Without one, it
                // reports ERROR_EXPANDING.
                if (localPlaylist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str2 = localPlaylist1.id;
                // Four resource ids name string arrays. A missing extra gives 0, which
                // getStringArray rejects with an exception.
                int i = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int m = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String str3 = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
                boolean bool = false;
                // A null file name passes this test, so saving can be requested with no name.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(str3))
                {
                    boolean bool1 = intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    bool = false;
                    if (bool1) {
                        bool = true;
                    }
                }
                Playlist localPlaylist2 = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist1.id);
                    return;
                }
                else if (localPlaylist1 != null)
                {
                    Resources localResources = getResources();
                    if (localResources != null)
                    {
                        expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                        if (expander != null)
                        {
                            String[] arrayOfString1 = localResources.getStringArray(i);
                            String[] arrayOfString2 = localResources.getStringArray(j);
                            String[] arrayOfString3 = localResources.getStringArray(k);
                            String[] arrayOfString4 = localResources.getStringArray(m);
                            // The expanded playlist keeps the folder, owner, source and modes of the current one.
                            expander.folder = localPlaylist1.folder;
                            expander.ownerClassName = localPlaylist1.ownerClassName;
                            expander.source = localPlaylist1.source;
                            expander.shuffleMode = localPlaylist1.shuffleMode;
                            expander.repeatMode = localPlaylist1.repeatMode;
                            localPlaylist2 = expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                        }
                    }
                }
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str2);
                    return;
                }
                if (localPlaylist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(localPlaylist2);
                    if (localPlaylist2 != null)
                    {
                        Intent localIntent4 = new Intent();
                        localIntent4.setAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist becomes current before the broadcast and before
                        // any save.
                        setCurrentPlaylist(localPlaylist2);
                        localIntent4.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                        broadcastManager.sendBroadcast(localIntent4);
                    }
                    if (bool)
                    {
                        savePlaylist(localPlaylist2, str3);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str2);
                }
                return;
            }
            else if ("com.BelvoBex.Audio237002.PlaylistManager.action.SAVE".equals(str1))
            {
                // savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
        // Cancelling is handled in onStartCommand
        "com.BelvoBex.Audio237002.PlaylistManager.action.CANCEL".equals(str1);
    }
    
    /**
     * CANCEL is handled here because onHandleIntent only runs after the current request finishes.
     * Marking the loader and expander cancelled lets the running request stop early.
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
            // stopSelf still runs even though the CANCEL intent is then passed on and queued for
            // the worker.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
