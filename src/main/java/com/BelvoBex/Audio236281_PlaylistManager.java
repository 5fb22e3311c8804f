package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BelvoBex.Playlist.PlaylistExpander;
import com.BelvoBex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves, loads or expands a playlist in background. It is controlled by custom intents
 * and uses intent broadcasts for notifying the program that a playlist has been loaded,
 * expanded, or saved, or that a problem has happened.
 */
public class Audio236281_PlaylistManager extends IntentService 
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both read and write this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that a playlist loaded by one handled intent is still there for a later expand or
     * save intent, even after this service instance has been destroyed and a new one created.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Replaced by a new loader on every load and every save, so a cancel only reaches the job that
     * is running now.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set once on a cancel intent and never reset, so every later load or expand handled by this
     * same instance also reports a cancellation.
     */
    private volatile boolean cancelled;

    
    /**
     * Creates an Audio236281_PlaylistManager.
     */
    public Audio236281_PlaylistManager()
    {
        super("Audio236281_PlaylistManager");
    }


    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel has to act here on the main thread, because onHandleIntent handles intents one
        // at a time and would reach the cancel only after the running job has finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            // The cancel intent is still passed to super below and queued; onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        // Passing to super queues the intent for the worker thread, and IntentService's own return
        // value decides whether the service is restarted.
        return super.onStartCommand(intent, flags, startId);
    }

    
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish so that the file is not left half written; only
        // loads and expansions are cancelled here.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent reportIntent;
        
        // The system can restart the service with a null intent; there is nothing to do then.
        if (intent == null)
            return;
        
        final String intentAction = intent.getAction();
        
        if (ACTION_LOAD.equals(intentAction))
        {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the default allows a file of up to 24 hours, 1000*60*60*24
            // = 86,400,000 ms; createLoadIntent always sends 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          1000*60*60*24);
            
            // The error broadcast for an empty name carries no filename, because
            // reportProblemIntent leaves out a null one.
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            
            // Checked after loading, because a cancel can arrive on the main thread while
            // loadPlaylist is still running.
            if (cancelled || 
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            
            else if (loadedPlaylist != null)
            {
                // Besides building the report, this call makes the loaded playlist the current
                // one.
                reportIntent = reportPlaylistLoadIntent(loadedPlaylist, filename);
                broadcastManager.sendBroadcast(reportIntent);
            }
            
            else
            {
                // A null result without a cancel means the file was missing, stale, failed to read
                // or failed inside the loader; the reason is in the EXTRA_STATUS that setStatus
                // stored before.
                reportIntent = reportProblemIntent(
                        BROADCAST_ACTION_PLAYLIST_NOT_LOADED, filename, null);
                
                broadcastManager.sendBroadcast(reportIntent);
            }
        }
        
        else if (ACTION_EXPAND.equals(intentAction))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Copied into a local so that a setCurrentPlaylist from another thread during the
            // expansion does not change which playlist is used.
            final Playlist playlistToBeExpanded_ = currentPlaylist;
            String playlistToBeExpandedId = null;
            
            if (playlistToBeExpanded_ != null)
            {
                playlistToBeExpandedId = playlistToBeExpanded_.id;
                
                // A missing extra gives 0, and Resources.getStringArray throws
                // Resources.NotFoundException for id 0; nothing here catches it.
                final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToBeUsedForSavingTheExpandedPlaylist = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename passes this test; savePlaylist then finds it null and broadcasts
                // a save error.
                final boolean savePlaylistAfterExpanding = !"".equals(
                        filenameToBeUsedForSavingTheExpandedPlaylist) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPlaylist = null;
                
                // A cancel that arrived before this intent was taken from the queue stops the
                // expansion before it starts.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded_.id);
                    return;
                }
                
                else if (playlistToBeExpanded_ != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new PlaylistExpander(playlistToBeExpanded_.id,
                                                        playlistToBeExpanded_.name);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResid);
                            final String[] titles = resources.getStringArray(titlesResid);
                            final String[] descriptions = resources.getStringArray(
                                                                descriptionsResid);

                            final String[] trackTypes = resources.getStringArray(trackTypesResid);
                            
                            expander.folder = playlistToBeExpanded_.folder;
                            expander.ownerClassName = playlistToBeExpanded_.ownerClassName;
                            expander.source = playlistToBeExpanded_.source;
                            expander.shuffleMode = playlistToBeExpanded_.shuffleMode;
                            expander.repeatMode = playlistToBeExpanded_.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, 
                                                          descriptions, trackTypes).build();
                        }
                    }
                }
                
                // isCancelled is tested first, so a cancelled expansion is reported as cancelled
                // even when it still returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }
                
                else if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }
                
                else
                {
                    // The stored status is EXPANDED before the listeners hear of it, so a receiver
                    // that calls readStatus does not still see EXPANDING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    reportIntent = reportPlaylistExpansionIntent(expandedPlaylist);
                    broadcastManager.sendBroadcast(reportIntent);
                    
                    // The save runs after the expansion broadcast, so its SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (savePlaylistAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, 
                                     filenameToBeUsedForSavingTheExpandedPlaylist);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        
        else if (ACTION_SAVE.equals(intentAction))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at that moment; with none, or with no filename,
            // savePlaylist broadcasts an error.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        
        else if (ACTION_CANCEL.equals(intentAction))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    
    
    /** 
     * Creates an intent for loading a playlist and returns it.
     * 
     * @param context the application or activity context, e.g., getApplicationContext() or this.
     * @param filename the name of the file that will contain the playlist. 
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service class; the null is the data URI.
        final Intent intent = new Intent(ACTION_LOAD,
                                         null, 
                                         context, 
                                         Audio236281_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        // maxAgeMillis = 0 prevents timestamp checking:
        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
        
        return intent;
    }
    
    
    
    /**
     * Loads a playlist from a file using a PlaylistLoader and returns
     * it. Behaves quietly, sets the status, but never throws exceptions.
     * 
     * @param filename the name of the file that will contain the playlist.
     * @param maxAge the maximum allowed age of the file in milliseconds; a playlist loaded 
     *  from an older file will not be used; when not positive, the age is not checked.
     * @return a loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;
        PlaylistStatus statusResult;
        
        loader = new PlaylistLoader();
        if (loader == null)
            return loadedPlaylist;
        
        try
        {
            // Read before loading, so the time the load takes is not added to the file's age.
            final long nowTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long fileAge = nowTimeMillis - loader.timestamp;
                
                // A negative age means the file's timestamp is later than now; that file counts as
                // stale unless the age check is off.
                if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge)))
                {
                    // Passes a null playlist to AudioService when the loader gives none; the
                    // caller then broadcasts PLAYLIST_NOT_LOADED.
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException fnfe)
        {
            statusResult = PlaylistStatus.NOT_FOUND;
            setStatus(statusResult);            
        }
        
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            statusResult = PlaylistStatus.ERROR_LOADING;
            setStatus(statusResult);
        }
        return loadedPlaylist;
    }
    
    
    
    /**
     * Writes a playlist to a file using a PlaylistLoader. Stores the status, but never 
     * throws exceptions.
     * 
     * @param playlist the playlist that will be saved.
     * @param filename the name of the file that will contain the playlist. 
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every failure, a null playlist, a missing name or an IOException, ends in the one
        // ERROR_SAVING broadcast below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the error broadcast below.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    
    /**
     * Saves the specified status in a persistent storage.
     * 
     * @param newStatus the status of this PlaylistManager.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Written to storage as well as to the field, so the static readStatus helpers can see it
        // from outside this service.
        storeStatus("STATUS", newStatus);
    }

    
    
    /**
     * Saves the status of the PlaylistManager in a persistent storage in order to keep
     * information about the status between the invocations of the 
     * PlaylistManager.
     * 
     * @param field the name of the status storage field.
     * @param value the value of the status.
     */
    private void storeStatus(String field, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.BelvoBex.Audio236281.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(field, value.name());
                // commit writes synchronously, so the new status can be read as soon as this
                // returns; this thread is the worker, so the blocking does no harm to the UI.
                ed.commit();
            }
        }
    }
    
    
    /**
     * Reads the status of this PlaylistManager.
     * 
     * @param context the application or activity context, e.g., getApplicationContext() or this.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned until the service has stored a status for the first time.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences("com.BelvoBex.Audio236281.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for a stored name that no longer matches any
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    /**
     * Returns true when the stored status shows that a playlist is being expanded.
     * 
     * @param context the application or activity context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Returns true when the stored status shows that a playlist is being loaded or expanded.
     * 
     * @param context the application or activity context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus storedStatus = readStatus(context);
        return (storedStatus == PlaylistStatus.LOADING) ||
               (storedStatus == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns true when the stored status shows that a playlist is being saved or expanded.
     * 
     * @param context the application or activity context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus storedStatus = readStatus(context);
        return (storedStatus == PlaylistStatus.SAVING) ||
               (storedStatus == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns the action prefix used by this class.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    
    /**
     * Creates an intent for notifying the program that the playlist has been saved.
     */
    private Intent reportPlaylistSaveIntent(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }
    
    
    
    /** 
     * Sends an intent for notifying the program that the playlist has been saved. 
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = reportPlaylistSaveIntent(filename);
        broadcastManager.sendBroadcast(intent);
    }
  
    
    /**
     * Creates an intent for notifying the program that the playlist has been loaded.
     * 
     * @param loadedPlaylist the loaded playlist.
     * @param filename the name of the file the playlist has been loaded from.
     */
    private Intent reportPlaylistLoadIntent(Playlist loadedPlaylist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Building the load report is what makes the loaded playlist the current one; a load that
        // fails leaves the previous one in place.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        return intent;
    }

    
    
    /**
     * Creates an intent for notifying the program that the playlist has been expanded.
     * 
     * @param expandedPlaylist the expanded playlist.
     */
    private Intent reportPlaylistExpansionIntent(Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        
        // The expanded playlist replaces the one it was made from, so a later ACTION_SAVE writes
        // the expanded form.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        return intent;
    }

    
    
    /**
     * Creates an intent for notifying the program that a problem has happened.
     */
    private Intent reportProblemIntent(String action, String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when the broadcast is sent, so the receiver can tell a
        // cancel from a failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        return intent;
    }
    
    
    
    /**
     * Sends an intent for notifying the program that a problem has happened.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = reportProblemIntent(BROADCAST_ACTION_ERROR, filename, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    
    
    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio236281_PlaylistManager.currentPlaylist = playlist;
    }

    
    
    /** The prefix of the actions of this class. */
    private static final String ACTION_PREFIX = 
        "com.BelvoBex.Audio236281.PlaylistManager.";

    /** The name of the file containing the playlist. */
    private static final String EXTRA_FILENAME = 
        "com.BelvoBex.PlaylistManager.extra.FILENAME";
    
    /** The maximum acceptable age of a playlist file in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    
    /** The PlaylistManager's status. See the definition of PlaylistStatus */
    private static final String EXTRA_STATUS = 
        "com.BelvoBex.PlaylistManager.extra.STATUS";
    
    /** The ID of the playlist. */
    private static final String EXTRA_PLAYLIST_ID = 
        "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
    
    /** The resource ID of the array of files of the tracks included in the playlist. */
     private static final String EXTRA_FILES_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
     
     /** The resource ID of the array of titles of the tracks included in the playlist. */
     private static final String EXTRA_TITLES_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";

     /** The resource ID of the array of descriptions of the tracks included in 
      * the playlist.*/
     private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

     /** The resource ID of the array of track types of the tracks included in 
      * the playlist.*/
     private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

     /** The flag indicating whether the Playlist should be saved after its expansion. */
     private static final String EXTRA_SAVE_AFTER_EXPANDING = 
         "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

     /** The custom action used for broadcasting the report that a playlist has been 
      * saved to a file. */
     private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
         ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
     
     /** The custom action used for loading a playlist. */
    private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";

     /** The custom action used for broadcasting the loaded playlist. */
     private static final String BROADCAST_ACTION_PLAYLIST_LOADED  = 
         ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

     /** The custom action used for broadcasting the report that the playlist hasn't been 
      * loaded. */
     private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED  = 
         ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

     /** The custom action used for expanding the current playlist. */
     private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";

     /** The custom action used for broadcasting the expanded playlist. */
     private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED  = 
         ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

     /** The custom action used for saving the current playlist. */
     private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
     
     /** The custom action used for cancelling the running job. */
     private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";

     /** The custom action used for broadcasting the report that a problem has happened. */
     private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

}
