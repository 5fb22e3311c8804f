/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keyed by action strings built from getActionPrefix(). LOAD reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. EXPAND builds a full track list from
 * the current shared playlist plus four string-array resources, and can then save the result. SAVE
 * writes the shared playlist to a file. Playlists pass to clients through the static
 * sharedPlaylist reference, while local broadcasts carry only names, ids and status. Every status
 * change is persisted to SharedPreferences so other components can poll it with readStatus. CANCEL
 * is handled in onStartCommand on the main thread by flagging the loader and expander.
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
public class Audio237026_PlaylistManager extends IntentService {
    /**
     * Holds the last playlist this service loaded or expanded, or whatever setSharedPlaylist
     * stored. Broadcasts carry only its id, so receivers fetch the object itself here, and EXPAND
     * and SAVE take their input from it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL intent and never set back to false in this class, so once cancelled
     * this instance cancels later loads and expansions too.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value last persisted by setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio237026_PlaylistManager() {
        super("Audio237026_PlaylistManager");
    }

    /**
     * All action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
      return "com.BelvoBex.Audio237026.PlaylistManager.";
    }

    static Playlist getSharedPlaylist() {
      return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist aPlaylist) {
      sharedPlaylist = aPlaylist;
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist. If the extra
     * is absent, onHandleIntent uses 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                   null, context, Audio237026_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the created playlist only when the loader finished without cancellation or failure
     * and the file passed the age check; in every other case it returns null, and the reason is
     * left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
        Playlist result = null;
        this.playlistIo = new Playlist.PlaylistLoader();
        if (this.playlistIo != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // read.
                long currentTime = System.currentTimeMillis();

                this.playlistIo.load(this, fileName);

                // A cancelled or failed read leaves result null, and a failed one sets ERROR_LOADING;
                // the caller then reports cancellation or PLAYLIST_NOT_LOADED.
                if (!this.playlistIo.isCancelled() && !this.playlistIo.hasFailed()) {
                  // For example, with timestamp 1000, currentTime 5000 and maxPlaylistAge 3000,
                  // the age is 4000, which exceeds the limit, so the status is STALE and the
                  // result stays null.
                  long playlistAge = currentTime - this.playlistIo.timestamp;

                  // A negative age means the stored timestamp is later than now, and it is treated
                  // as stale too. A non-positive maxPlaylistAge skips both tests.
                  if ((maxPlaylistAge > 0) &&
                      ((playlistAge < 0) || (playlistAge > maxPlaylistAge))) {
                    this.setStatus(PlaylistStatus.STALE);
                  } else {
                    result = this.playlistIo.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                  }
                } else if (this.playlistIo.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist aPlaylist,
                              String aFileName) {
      // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
      // broadcast, and the disk is not touched.
      if ((aPlaylist == null) || (aFileName == null) || "".equals(aFileName)) {
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(aFileName, null);
        return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Storing the saving loader in playlistIo makes it visible to onDestroy, which leaves a
      // loader alone while status is SAVING.
      this.playlistIo = new Playlist.PlaylistLoader(aPlaylist);
      if (this.playlistIo != null) {
        try {
          this.playlistIo.save(this, aFileName);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(aFileName);
        } catch (IOException e) {
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(aFileName, null);
        }
      }
    }

    /**
     * Receivers learn which stage failed from the STATUS extra, so setStatus must be called before
     * this. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio237026_PlaylistManager.getActionPrefix() +
                                "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS",
                               this.status.name());
      if (fileName != null) {
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null) {
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID",
                                 playlistId);
      }
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any intent reaches onHandleIntent, so every broadcast
        // method can rely on this being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs =  cw.getSharedPreferences(
                                            "com.BelvoBex.Audio237026.PlaylistManager", MODE_PRIVATE);
      if (sharedPrefs != null) {
        if (sharedPrefs.contains("STATUS")) {
          String status = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
          result = PlaylistStatus.valueOf(status);
        }
      }
      return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
      return (Audio237026_PlaylistManager.readStatus(cw) ==
                                                PlaylistStatus.EXPANDING);
    }

    /**
     * Each of these helpers reads the persisted status afresh, so it reflects the service even
     * when called from another component.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = Audio237026_PlaylistManager.readStatus(cw);
      return ((status == PlaylistStatus.SAVING) ||
              (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio237026_PlaylistManager.readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs =  this.getSharedPreferences(
                                              "com.BelvoBex.Audio237026.PlaylistManager",
                                              MODE_PRIVATE);
        if (sharedPrefs != null) {
          SharedPreferences.Editor editor = sharedPrefs.edit();
          if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
          }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio237026_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on teardown, but a loader in the middle of
        // a save is left untouched. A pending or running expander is always cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistIo != null) &&
            (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
          this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) &&
            (this.expander.isPending() || this.expander.isRunning())) {
          this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so a later request
     * waits until the current one finishes. CANCEL is only acknowledged here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
      final String FILES_RES_ID_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
      final String TITLES_RES_ID_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
      final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      final String FILENAME_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
      final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

      if (intent != null) {
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
          // LOADING is persisted before the file name is validated, so pollers see activity even
          // for a request that fails at once.
          this.setStatus(PlaylistStatus.LOADING);
          final String fileName = intent.getStringExtra(FILENAME_EXTRA_NAME);
          // Without the extra, playlists older than one day (86400000 ms) are reported as STALE.
          long maxPlaylistAge = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    86400000L);
          if ((fileName == null) || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
          }

          Playlist loadedPlaylist = this.loadPlaylist(fileName, maxPlaylistAge);
          // Cancellation is checked before the result, so a cancel that arrives during the read
          // wins even if a playlist was created.
          if (this.cancelled || ((this.playlistIo != null) && this.playlistIo.isCancelled()) ||
              ((this.expander != null) && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              // Notify any clients
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio237026_PlaylistManager.getActionPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Clients fetch the playlist itself through the shared reference
              Audio237026_PlaylistManager.setSharedPlaylist(loadedPlaylist);

              broadcastIntent.putExtra(FILENAME_EXTRA_NAME, fileName);
              broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID",
                                       loadedPlaylist.id);

              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when no playlist was produced; the STATUS extra holds the reason, for
            // example STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio237026_PlaylistManager.getActionPrefix() +
                                      "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS",
                                     this.status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA_NAME, fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
          // Expansion starts from whatever playlist is currently shared, normally one produced by
          // an earlier LOAD.
          this.setStatus(PlaylistStatus.EXPANDING);
          Playlist baseData = Audio237026_PlaylistManager.getSharedPlaylist();
          Playlist expandedPlaylist = null;
          if (baseData != null) {
            String playlistId = baseData.id;
            // The caller must supply all four array resource ids; each defaults to 0 when its
            // extra is missing.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
            String fileName = intent.getStringExtra(FILENAME_EXTRA_NAME);
            // A save needs the flag to be true and a file name that is not the empty string. A
            // null name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) &&
                                         intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME,
                                                                false);
            // A CANCEL received before this request began stops it here, before any resources are
            // read.
            if (this.cancelled) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError(null, baseData.id);
              return;
            } else if (baseData != null) {
              Resources resources = this.getResources();
              if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(baseData.id, baseData.name);
                if (this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  // The expander takes the folder, owner, source, shuffle and repeat settings from
                  // the base playlist, so the expanded playlist keeps them.
                  this.expander.folder = baseData.folder;
                  this.expander.ownerClassName = baseData.ownerClassName;
                  this.expander.source = baseData.source;
                  this.expander.shuffleMode = baseData.shuffleMode;
                  this.expander.repeatMode = baseData.repeatMode;

                  expandedPlaylist = this.expander.expand(files, titles,
                                                          descriptions, trackTypes).build();
                }
              }
            }
            // Cancellation during expand() is checked before the result, mirroring the LOAD
            // branch.
            if ((this.expander != null) && this.expander.isCancelled()) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
              this.setStatus(PlaylistStatus.EXPANDED);
              // AudioService is notified before clients receive the broadcast or the shared
              // reference changes.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                // Notify any clients
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio237026_PlaylistManager.getActionPrefix() +
                                          "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Clients fetch the playlist itself through the shared reference
                Audio237026_PlaylistManager.setSharedPlaylist(expandedPlaylist);

                broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID",
                                         expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              // The save runs after the expanded broadcast, so clients see PLAYLIST_EXPANDED
              // before PLAYLIST_SAVED or an error, and the status moves on from EXPANDED to
              // SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
              }
            } else {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError(null, playlistId);
            }
          } else {
            // With no shared playlist there is no id to report, so the error carries neither a
            // file name nor a playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
          }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
          // Saves the current shared playlist, whichever LOAD or EXPAND set it last.
          this.setStatus(PlaylistStatus.SAVING);
          Playlist playlist = Audio237026_PlaylistManager.getSharedPlaylist();
          String fileName = intent.getStringExtra(FILENAME_EXTRA_NAME);
          this.savePlaylist(playlist, fileName);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
          // Nothing to do here. See onStartCommand(Intent, int, int) below.
        }
      }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect even
        // while the worker is busy with an earlier request. The call to super still queues it, and
        // onHandleIntent then ignores it.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
          this.cancelled = true;
          if (this.playlistIo != null) {
            this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          }
          if (this.expander != null) {
            this.expander.cancel();
          }
          this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
} // Audio237026_PlaylistManager
