/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other components reach through
 * getCurrentPlaylist and setCurrentPlaylist. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from resource string arrays with a Playlist.PlaylistExpander, and SAVE writes the
 * current playlist out. Every status change goes through setStatus, which also writes it to shared
 * preferences so readStatus and the isLoading, isExpanding and isSaving checks can see it from
 * other contexts. Outcomes are announced with local broadcasts whose actions start with
 * ACTION_PREFIX, and CANCEL is acted on in onStartCommand on the main thread so it can flag the
 * loader or expander that is running.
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

public class Audio237025_PlaylistManager extends IntentService
{
  protected static final String ACTION_PREFIX          = "com.BelvoBex.Audio237025.PlaylistManager.";
  public static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD"; // Load a playlist from a file
  public static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND"; // Add a list of other tracks to the playlist
  public static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE"; // Save the playlist to a file
  public static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL"; // Stop any current action

  protected static final String EXTRA_PREFIX           = "com.BelvoBex.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID"; // resource (array) ID for the list of filenames
  public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID"; // resource (array) ID for the list of track titles
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // resource (array) ID for the list of track descriptions
  public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // resource (array) ID for the list of track types
  public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // Save the playlist to a file after it has been expanded
  public static final String PREFS_NAME                = "com.BelvoBex.Audio237025.PlaylistManager";
  public static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance, since an IntentService stops once its queue is
   * empty; a successful load or expand replaces it, and SAVE and EXPAND read it.
   */
  private  static Playlist currentPlaylist;
  private  LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread but read and flagged from onStartCommand and onDestroy on the
   * main thread, hence volatile; each load or save replaces storage with a new loader.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing clears this flag, so once a cancel arrives it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled; // Set when a cancel request arrives

  public Audio237025_PlaylistManager ()
  {
    super("Audio237025_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is.
   */
  static Intent createLoadIntent (Context context, String filename)
  {
    final Intent i = new Intent(ACTION_LOAD, null, context, Audio237025_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  /**
   * Returns null if no playlist could be loaded
   */
  private Playlist loadPlaylist (String filename, long loadMaxAgeMs)
  {
    // The loader is stored in the field before reading so a cancel from onStartCommand can mark it
    // CANCELLED while load is still running.
    storage = new Playlist.PlaylistLoader();
    Playlist result = null;

    if (storage != null)
    {
      try
      {
        // The clock is read before the file is read, so time spent reading is not added to the
        // playlist's age.
        final long now = System.currentTimeMillis();
        storage.load(this, filename);
        // A cancelled load leaves the status at LOADING; onHandleIntent then sees
        // storage.isCancelled and reports CANCELLED_LOADING.
        if (storage.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (storage.isCancelled() || storage.hasFailed())
          return result; // loading stopped early
        long playlistAgeInMs = now - storage.timestamp;
        // A limit of 0 or less accepts any timestamp; otherwise the age must lie in
        // 0..loadMaxAgeMs. With a limit of 60000, a file stamped 30000 ms ago is FRESH, one
        // stamped 90000 ms ago is STALE, and a future timestamp (negative age) is also STALE.
        if ((loadMaxAgeMs <= 0) || ((playlistAgeInMs >= 0) && (playlistAgeInMs <= loadMaxAgeMs)))
        {
          // Playlist isn't too old to be used
          result = storage.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the new playlist here, before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(result);
        }
        else
          setStatus(PlaylistStatus.STALE);
      }
      catch (FileNotFoundException ex)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first; Java
        // rejects the reverse order.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    // Null covers not found, stale, failed and cancelled loads; the status set above tells the
    // caller which one happened.
    return result;
  }

  /**
   * Reads the status of the playlist manager from the shared preferences.
   */
  static PlaylistStatus readStatus (ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored string is
    // not the name of a PlaylistStatus constant.
    if ((prefs != null) && prefs.contains(PREFS_KEY_PLAYLIST_STATUS))
      result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist (Playlist plist)
  {
    currentPlaylist = plist;
  }

  /**
   * Saves the playlist to the specified file.
   */
  private void savePlaylist (Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast; an IOException from save ends in the same place after logging.
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null)
        return;
      try
      {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here is what keeps a successful save from falling through to the error path
        // below.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus (PlaylistStatus newStatus)
  {
    // The in-memory status feeds the broadcasts, the persisted copy feeds readStatus; commit
    // writes synchronously, which is acceptable on the worker thread.
    status = newStatus;
    saveStatus(PREFS_KEY_PLAYLIST_STATUS, newStatus);
  }

  /**
   * Broadcast notification that we saved the current playlist.
   * 
   * @param filename the filename used.
   */
  private void broadcastPlaylistSaved (String filename)
  {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(bcastIntent);
  }

  private void saveStatus (String key, PlaylistStatus value)
  {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError (String filename, String playlistId)
  {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers get the status that was current when the error was sent, which tells them which
    // step failed.
    bcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      bcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(bcastIntent);
  }

  static Playlist getCurrentPlaylist ()
  {
    return currentPlaylist;
  }

  static boolean isExpanding (ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.EXPANDING));
  }

  static boolean isLoading (ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving (ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper relies on this being set; onCreate runs before the first
    // onStartCommand or onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy ()
  {
    // Stop the loading or expanding process
    if ((status != PlaylistStatus.SAVING) &&
      (storage != null) && (storage.isPending() || storage.isRunning()))
      storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // Unlike the loader above, which is left alone while status is SAVING, a pending or running
    // expander is always cancelled.
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is persisted before the filename is validated, so a missing filename still moves
      // on to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      final String plistFile = intent.getStringExtra(EXTRA_FILENAME);
      // This default applies only when the extra is absent; createLoadIntent always supplies 0,
      // which turns the age check off.
      final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((plistFile == null) || ("".equals(plistFile)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(plistFile, null);
        return;
      }
      final Playlist plist = loadPlaylist(plistFile, maxAgeMs);
      // Cancellation is tested first because a cancelled load also returns null and would
      // otherwise be reported as PLAYLIST_NOT_LOADED.
      if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(plistFile, null);
      }
      else if (plist != null)
      {
        // Notification that we loaded a playlist
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast goes out, so a receiver calling
        // getCurrentPlaylist sees the new one.
        currentPlaylist = plist;
        bcastIntent.putExtra(EXTRA_FILENAME, plistFile);
        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
        broadcastManager.sendBroadcast(bcastIntent);
      }
      else
      {
        // Notification that we weren't able to load the playlist
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status distinguishes NOT_FOUND, STALE and ERROR_LOADING for receivers.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        bcastIntent.putExtra(EXTRA_FILENAME, plistFile);
        broadcastManager.sendBroadcast(bcastIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on a snapshot of the static field; the field is only replaced once expansion
      // succeeds.
      final Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        Playlist expandedPlaylist;
        // Each missing resource ID extra comes back as 0.
        final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String plistFile= intent.getStringExtra(EXTRA_FILENAME);
        // Both a non-empty filename and the flag are needed; a null filename still passes this
        // test, and savePlaylist then ends in ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(plistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          final Resources res = getResources();
          if (res != null)
          {
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (expander != null)
            {
              String [] filenames  = res.getStringArray(filesResId);
              String [] titles     = res.getStringArray(titlesResId);
              String [] summaries  = res.getStringArray(descsResId);
              String [] trackTypes = res.getStringArray(typesResId);
              final Playlist.PlaylistExpander currentExpander = expander;
              // The expanded playlist inherits folder, owner class, source and shuffle and repeat
              // modes from the source playlist.
              currentExpander.folder = sourcePlaylist.folder;
              currentExpander.ownerClassName = sourcePlaylist.ownerClassName;
              currentExpander.source = sourcePlaylist.source;
              currentExpander.shuffleMode = sourcePlaylist.shuffleMode;
              currentExpander.repeatMode = sourcePlaylist.repeatMode;
              expandedPlaylist = currentExpander.
                expand(filenames, titles, summaries, trackTypes).
                build();
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;
        }
        else
          expandedPlaylist = null;
        // Checked after expand returns, so a cancel that arrived mid-expansion discards the result
        // before it becomes current or is saved.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The expanded playlist is passed here, not the source one.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          // Notification that we expanded the playlist
          if (expandedPlaylist != null)
          {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(bcastIntent);
          }
          // Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and then
          // SAVED or ERROR_SAVING, with its own broadcast.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, plistFile);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        // No current playlist to expand: the error broadcast carries neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing filename ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while onHandleIntent may be busy on the worker thread, so the flags
    // set here reach a load or expand already in progress.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      // Stop the loading or expanding process
      if (storage != null)
        storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
