/*
 * Runs an audio playlist screen: it builds or loads the playlist, lists its tracks in a
 * RecyclerView and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. onCreate either asks Audio236280_PlaylistManager to load or expand the
 * playlist, with the result coming back as a local broadcast to PlaylistManagerReceiver, or builds
 * it at once from resource arrays. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Playback commands go to
 * the service as intents, and the service's state broadcasts come back to AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes
 * are stored in shared preferences, and ringtone requests pass through write-settings and
 * storage-permission steps that keep the pending request in pendingGroup and pendingItemId.
 */
package com.BelvoBex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the playlist, the player controls and the track list; it is the click,
 * item-click and context-menu listener for the list adapter, so the row and control callbacks
 * below all arrive here.
 */
public class Audio236280 extends AndromoActivity implements
  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Background pass that reconciles the cache service's entries for every playlist item with the
    * files on disk and with the player's current item; it returns TRUE when it changed any entry
    * so the list is redrawn. owner must be set before execute, because doInBackground reads
    * owner's fields without checking owner itself.
    */
   final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
      Audio236280 owner;

      @Override
      protected Boolean doInBackground(Object... args) {
         // Starts FALSE and becomes TRUE after any flag or status write, so a pass that changes
         // nothing skips the redraw in onPostExecute.
         Boolean result = Boolean.FALSE;

         if (owner.playlist != null && owner.cacheService != null) {
            // Both settings are read once, before the loop, so every item in one pass is judged by
            // the same settings even if they change mid-pass.
            boolean allowAutoCaching = CachePrefs.isCacheEnabled();
            boolean allowAutoPinning = CachePrefs.isAutoDownloadEnabled();
            // With a bound audio service the pass also resets stale PLAYING/STREAMING entries and
            // records the live state of the current item; the else branch below only checks files.
            if (owner.audioService != null) {
               // if the playlist we are working with is the same as
               // the audio service's playlist, then we need to know the current
               // audio item from the service
               boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // For a different playlist, AudioItem.empty() is used. That way isSameAs never
               // matches, and every playing or streaming entry gets reset below.
               AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

               // isCancelled() is checked on every iteration, so cancel(true) from onStop ends the
               // loop at the next item instead of finishing the whole playlist.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  final AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {
                     final String uriString = item.uri;
                     // Against AudioItem.empty() this is false for every item, so when the service
                     // plays another playlist no entry counts as current.
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (owner.cacheService.containsItem(uriString)) {
                        final CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);
                        // An entry flagged as cached keeps its flag only when auto-caching is on,
                        // it has a non-empty file name and that file still exists; with
                        // auto-caching off fileExists stays false, so the flag is cleared for any
                        // cached entry.
                        if (cacheItem.cached) {
                           boolean fileExists = false;
                           if (allowAutoCaching
                            && owner.cacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0) {
                              String fullPath = owner.cacheService.getFilePath(cacheItem.fileName);
                              File cachedFile = new File(fullPath);
                              fileExists = cachedFile.exists();
                           }
                           if (!fileExists) {
                              owner.cacheService.setItemFlag(uriString, false);
                              result = Boolean.TRUE;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = false;
                           if (allowAutoCaching
                            && owner.cacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0) {
                              String fullPath = owner.cacheService.getFilePath(cacheItem.fileName);
                              File cachedFile = new File(fullPath);
                              fileExists = cachedFile.exists();
                           }
                           // set the correct state based on whether we still
                           // have the file, and the current cache settings
                           if (fileExists) {
                              owner.cacheService.setItemFlag(uriString, true);
                           } else {
                              owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                           }
                           result = Boolean.TRUE;
                        }

                        // start downloading any items that are queued
                        // when auto-download is enabled
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading only when auto-download is on; these
                        // calls do not set result, since the download itself changes the entry
                        // later.
                        if (allowAutoPinning && (cacheState == CacheItem.CacheState.QUEUED)) {
                           // caching only works for remote items
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              owner.cacheService.download(item.uri);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                         || cacheState == CacheItem.CacheState.STREAMING) {
                           // reset any items that are playing or streamed, if
                           // they are not the current item
                           if (!samePlaylist || !isCurrentItem) {
                              owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                              result = Boolean.TRUE;
                           }
                        }
                     }

                     // always take note of the current state of
                     // the playing item
                     if (samePlaylist && isCurrentItem) {
                        CacheItem.CacheState currentCacheState;
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              currentCacheState = CacheItem.CacheState.STREAMING;
                           } else {
                              currentCacheState = CacheItem.CacheState.PLAYING;
                           }
                           owner.cacheService.setItemStatus(uriString, currentCacheState);
                           result = Boolean.TRUE;
                        } else if (owner.audioService.isPaused()) {
                           currentCacheState = CacheItem.CacheState.PAUSED;
                           owner.cacheService.setItemStatus(uriString, currentCacheState);
                           result = Boolean.TRUE;
                        }
                     }
                  }
               }
            } else {
               // No audio service is bound, so only the file checks run; without a current item
               // there is no PLAYING/STREAMING state to reset.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  final AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {
                     final String uriString = item.uri;
                     if (owner.cacheService.containsItem(uriString)) {
                        final CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);
                        if (cacheItem.cached) {
                           boolean fileExists = false;
                           if (allowAutoCaching
                            && owner.cacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0) {
                              String fullPath = owner.cacheService.getFilePath(cacheItem.fileName);
                              File cachedFile = new File(fullPath);
                              fileExists = cachedFile.exists();
                           }
                           if (!fileExists) {
                              owner.cacheService.setItemFlag(uriString, false);
                              result = Boolean.TRUE;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = false;
                           if (allowAutoCaching
                            && owner.cacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0) {
                              String fullPath = owner.cacheService.getFilePath(cacheItem.fileName);
                              File cachedFile = new File(fullPath);
                              fileExists = cachedFile.exists();
                           }
                           // set the correct state based on whether we still
                           // have the file, and the current cache settings
                           if (fileExists) {
                              owner.cacheService.setItemFlag(uriString, true);
                           } else {
                              owner.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                           }
                           result = Boolean.TRUE;
                        }
                     }
                  }
               }
            }
         } else if (owner.playlist != null) {
            AudioCacheService service = owner.cacheService;
         }

         return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         // Runs on the UI thread; a cancelled task or a pass with no changes leaves the list
         // alone, and result cannot be null because doInBackground returns one of the Boolean
         // constants.
         if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {

      }
   }

   /**
    * Handles the playlist manager's broadcasts: LOADED and EXPANDED replace the activity's
    * playlist, NOT_LOADED starts an expansion instead, and an expansion ERROR hides the refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced: true when the service has no playlist yet or
            // is playing the one this screen showed, which decides below whether the service moves
            // to the new instance.
            boolean samePlaylist =
             audioService != null
              && (audioService.getPlaylist() == null
              || audioService.getPlaylist().isSameAs(playlist));

            // while the playlist was loading, the user may have set the player
            // to repeating and/or shuffle modes, and we have to preserve those
            // settings or the playlist would start with default settings
            Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

            // The manager hands its result over through a static holder, not through the intent,
            // so the broadcast only signals that the holder is ready.
            Playlist loadedPlaylist = Audio236280_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               // inlineSetPlaylist runs before refreshAdapter so the service's current track index
               // is carried into the new playlist before the list and any auto-play read it.
               inlineSetPlaylist(playlist);
               refreshAdapter();
               refreshShuffleIcon();
               refreshRepeatIcon();

               // save playlist with the current view modes
               savePlaylist();

               // keep the audio service on this playlist if it was using it already
               if (samePlaylist) {
                  // Resetting startIndex to 0 goes with every hand-over of a playlist to the
                  // service in this class.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // The seek bar, time labels and title are redrawn for the new playlist, which may
               // now be active or inactive.
               refreshPlaybackUi();

               // start the blinking pause indicator when the player is paused
               if (audioService != null) {
                  // A player already paused on this playlist when it loads would otherwise show a
                  // steady time label; the blink is the paused cue.
                  if (isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                     if (blinkController != null) {
                        blinkController.start();
                     }
                  }
               }
            }
         } else if ("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so it is rebuilt from the resource arrays;
            // expandPlaylist also shows the refresh progress until EXPANDED or ERROR arrives.
            expandPlaylist();
         } else if ("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean samePlaylist =
             audioService != null
              && (audioService.getPlaylist() == null
              || audioService.getPlaylist().isSameAs(playlist));

            // while the playlist was expanding, the user may have set the player
            // to repeating and/or shuffle modes, and we have to preserve those
            // settings or the playlist would start with default settings
            Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

            // Same hand-over as the LOADED case, except that the manager saves the expanded
            // playlist itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
            Playlist expandedPlaylist = Audio236280_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               inlineSetPlaylist(playlist);
               refreshAdapter();
               refreshShuffleIcon();
               refreshRepeatIcon();

               // keep the audio service on this playlist if it was using it already
               if (samePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // once the playlist is expanded, the refresh progress indicator
            // should go away
            hideRefreshAction();
         } else if ("com.BelvoBex.Audio236280.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status travels as an enum name; PlaylistStatus.valueOf throws
            // IllegalArgumentException for a name that is not a constant, so only names written by
            // the manager may arrive here.
            String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Turns AudioService broadcasts into screen updates; every action is dropped while the service
    * is playing a different playlist, so this screen only mirrors its own list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // ignore broadcast intents coming from the audio service when
         // it is not playing this playlist
         if (!isPlaylistActive()) {
            return;
         }

         if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
            intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            // The state extra must hold a PlaybackState constant name; valueOf throws for an
            // unknown name and NullPointerException for a missing extra.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Playing: redraw the full playback UI (which also restarts the once-a-second
               // progress updates), show the pause button and stop any blink left from a pause.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  hideTimeIndicator();
                  break;
               case Paused:
                  // show the play button and start blinking
                  updatePlayPauseButtons(false);
                  if (blinkController != null) {
                     blinkController.start();
                  }
                  break;
               case Stopped:
                  // onStop clears seekBar, so a Stopped broadcast after a restart looks the view
                  // up again before resetting it to 0.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  hideTimeIndicator();
                  // The title is blanked only when it is not already the "no track" text, so a
                  // cleared or idle title is not overwritten.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Preparing:
                  // While preparing, the service's now-playing text is shown at once and the seek
                  // bar and time restart at zero for the new track.
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  hideTimeIndicator();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               default:
                  break;
            }
            // Every state change redraws the rows so per-row play/pause markers follow the player;
            // recyclerView is assumed set, which onCreate does.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position is in milliseconds, the same unit as the seek bar's max, which
               // refreshPlaybackUi sets from getDuration().
               int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(formatTimeText(seekPosition));
            }
         } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
            // A null or empty title becomes the "no track" text, so the label never goes blank
            // through this path.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else {
               // when the player is stopped and the title was already cleared,
               // ignore any new now playing text
               if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            setTrackTitle(title);
         } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
            // Errors reuse the title label; a missing message leaves the current title unchanged.
            String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   private static boolean verbose = true;
   /**
    * Shared by every instance; isParentReachable asks it about the "material" theme for this
    * activity.
    */
   private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Label id for share texts; -1 means not chosen yet, and onCreate then fills in
    * LabelFormatter's default.
    */
   int sourceId = -1;

   // true when the playlist has to be expanded from folders or links
   private boolean playlistExpandable;

   // the item whose track info is being retrieved; kept across dialog and
   // orientation changes
   AudioItem selectedItem;
   /**
    * The running track-info task, if any; onDestroy and the progress dialog's cancel button cancel
    * it, and showTrackInfo clears it when results arrive.
    */
   TrackInfoTask infoTask;
   /**
    * A ringtone request kept while permission dialogs or the settings screen are open: the group
    * (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code and the item id
    * is the track index; -1 in both means nothing is pending.
    */
   private int pendingGroup = -1;
   private int pendingItemId = -1;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * When true, the first chance to play (refreshAdapter or the service connection) starts track
    * 0; onCreate resets it to false.
    */
   private boolean autoPlayPending;

   // player and playlist state tracking
   private Playlist playlist;
   /**
    * Set from the service binder in onServiceConnected and cleared in onDestroy; most methods
    * check it for null because the binding finishes asynchronously after onStart.
    */
   private AudioService audioService;

   /**
    * serviceBinding marks a bind call in flight so onStart does not bind twice before
    * onServiceConnected sets serviceBound; onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   // UI widgets
   private TextView totalTimeView;
   private TextView currentTimeView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   private SeekBar seekBar;
   private TextView titleView;
   /**
    * Mirrors whatever setTrackTitle last showed; several checks compare it with the "no track"
    * string, and it is saved so a recreated activity shows the same title.
    */
   private String statusText;

   /**
    * Decides whether the options menu keeps the refresh item; true for expandable playlists.
    */
   private boolean refreshNeeded;
   /**
    * True while the track-info dialog (id 2) should show; saved so the dialog contents survive a
    * configuration change.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the track-info description, saved in onSaveInstanceState and reapplied when
    * dialog 2 is prepared.
    */
   int trackInfoScrollY;
   /**
    * Read and written across threads; isNewBadHtml compares a stream uri against it, and it is
    * saved under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingConfig;
   /**
    * Remembers a refresh-progress request made before the menu item existed, so
    * onCreateOptionsMenu can show it once the item is created.
    */
   private boolean progressOnReady;
   /**
    * The refresh menu item; null before the menu is built and when refreshNeeded removed it, in
    * which case showRefreshAction only sets progressOnReady.
    */
   private MenuItem refreshItem;
   /**
    * One Toast is reused so quick taps on shuffle or repeat replace the message instead of
    * stacking toasts.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * Placeholders until applyToolbarColor replaces both from the toolbar theme or title color.
    */
   private int accentColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * These four flags gate both the context-menu entries and the handlers for their groups.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Flipped on every blink tick, so the time label alternates between visible and invisible.
    */
   private boolean blinkVisible;
   /**
    * Created on the thread that builds the activity, so posts from background task callbacks run
    * on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation taken in onCreate; stays -1 when the display is unavailable.
    */
   private int displayRotation = -1;
   private TrackInfoLoader cacheObserver;
   /**
    * Blinks the current-time label while paused; hideTimeIndicator stops it and forces the label
    * visible again so it never stays hidden.
    */
   private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // keeps updating the seekbar and time indicator every second while the
   // player is playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int seekPosition = audioService.getPosition();
            // getPosition() returns -1 when there is no position; the seek bar is given -1
            // (ProgressBar clamps it to its minimum) and the label shows "0:00".
            if (seekPosition != -1) {
               seekBar.setProgress(seekPosition);
               setCurrentTime(formatTimeText(seekPosition));
            } else {
               seekBar.setProgress(seekPosition);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Maps a RingtoneManager type to its display label for toast messages; any other value throws,
    * so callers pass only the three ringtone constants.
    */
   private String getTypeLabel(int ringtoneType) {
      String typeLabel;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeLabel;
   }

   /**
    * True for a non-null uri that differs from lastBadHtml; null is never treated as new.
    */
   private boolean isNewBadHtml(String html) {
      return (html != null && !html.equals(lastBadHtml));
   }

   /**
    * Exactly one of play or pause is visible; pause shows only when playing is requested and this
    * playlist is the one the service is playing, so playback of another playlist shows play.
    */
   private void updatePlayPauseButtons(boolean playing) {
      final boolean isPlaying = playing && isPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
         int listIndex = sp.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, falling back to 0 when none is fully visible (for example
    * an empty list), plus the playlist's playback state and current index; commit writes
    * synchronously before onPause returns.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences sp = getPreferences(MODE_PRIVATE);
         if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
               spe.putInt("listIndex", listIndex);
               if (playlist != null) {
                  spe.putString("playerState", playlist.playbackState.name());
                  spe.putInt("currentTrack", playlist.getCurrentIndex());
               }
               spe.commit();
            }
         }
      }
   }

   /**
    * Brings the seek bar, time labels, title and buttons in line with the service: when this
    * playlist is active they show the live track, otherwise everything is reset to zero and the
    * "no track" title.
    */
   private void refreshPlaybackUi() {
      // Always looked up again, because onStop sets seekBar to null and the layout view may be
      // new.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               // The seek bar's range is the track duration in milliseconds, matching the
               // positions from POSITION_CHANGED and progressUpdater.
               seekBar.setMax(audioService.getDuration());
               // The service's title replaces the label only when there is no label yet or it
               // shows "no track", so a title set by a broadcast is kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(formatTimeText(seekPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               // A duration of -1 (unknown) shows "0:00" instead of a negative time.
               setTotalTime(totalTime != -1 ? formatTimeText(totalTime) : "0:00");
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is installed on each call; it seeks only for user drags, so
            // setProgress calls from code do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // only seek when user is dragging the slider (not when it moves on
                  // its own or if we move it in code)
                  if (fromUser && audioService != null) {
                     if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     // The time label follows the drag even when this playlist is not active,
                     // though no seek is sent then.
                     setCurrentTime(formatTimeText(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stops a blink left over from a pause so the idle time label stays visible.
            hideTimeIndicator();

            // nothing playing, let the list redraw
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Both the timer and the label view must exist; if the label was never looked up the blink is
    * left as it is.
    */
   private void hideTimeIndicator() {
      if (blinkController != null && currentTimeView != null) {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Yes and No share one listener, which tells them apart by the button constant; back or outside
    * taps go to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton(android.R.string.yes, clickListener)
       .setNegativeButton(android.R.string.no, clickListener)
       .setOnCancelListener(cancelListener)
       .create()
       .show();
   }

   /**
    * Starts the ringtone job for one track once storage permission is held, otherwise asks for it;
    * the pending pair is stored first because onRequestPermissionsResult only gets back the
    * request code, which is the group number.
    */
   private void ensureStoragePermission(final int group, final int itemId) {
      pendingGroup = group;
      pendingItemId = itemId;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system advises explaining the request, a yes/no dialog comes first; Yes
         // requests the permission with pendingGroup as the request code, No or cancel drops the
         // pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
             getString(R.string.file_save_permission_request),
             new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                   switch (i) {
                      case DialogInterface.BUTTON_POSITIVE:
                         ActivityCompat.requestPermissions(Audio236280.this,
                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroup);
                         break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                         pendingGroup = -1;
                         pendingItemId = -1;
                         break;
                   }
                }
             },
             new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                   pendingGroup = -1;
                   pendingItemId = -1;
                }
             });
         } else {
            ActivityCompat.requestPermissions(Audio236280.this,
             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
         }
      } else {
         // Permission already held: groups 1 to 3 start the matching ringtone type at once and
         // other values do nothing; the pending pair is cleared either way.
         switch (group) {
            case 1:
               startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingGroup = -1;
         pendingItemId = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingGroup = -1;
      pendingItemId = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettings uses for the system write-settings screen; if
      // the user granted it there, the pending request moves on to the storage step, otherwise it
      // is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingGroup != -1 && pendingItemId != -1) {
               ensureStoragePermission(pendingGroup, pendingItemId);
            }
         } else {
            pendingGroup = -1;
            pendingItemId = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Before Android M the write-settings permission is granted at install time, so only M and
    * later need the runtime check.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   /**
    * Stores the pending request and asks the user to open the system screen that grants this
    * package permission to modify system settings; the answer returns through onActivityResult
    * with code 50.
    */
   private void requestWriteSettings(final int group, final int itemId) {
      pendingGroup = group;
      pendingItemId = itemId;

      showConfirmDialog(
       getString(R.string.write_settings_permission_request),
       new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
             switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                   Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                   intent.setData(Uri.parse("package:com.BelvoBex"));
                   startActivityForResult(intent, 50);
                   break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                   pendingGroup = -1;
                   pendingItemId = -1;
                   break;
             }
          }
       },
       new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
             pendingGroup = -1;
             pendingItemId = -1;
          }
       });
   }

   /**
    * statusText is updated even when the view cannot be found, so later title checks still see the
    * intended text.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void setTotalTime(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   private void setCurrentTime(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Creates the list adapter on first use or hands it the current playlist, restores the saved
    * scroll position and then runs a pending auto-play: the track from the launching intent wins
    * over autoPlayPending, and both requests are cleared even when the player state skips
    * playback.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, Audio236280.this, Audio236280.this, playlist, R.layout.audio_list_row_audio236280));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // set the list view to the last index to which the user scrolled
      restoreListPosition();

      // start the requested track, or the first one, when the player is
      // stopped or paused on another playlist
      if (playlist != null && audioService != null) {
         // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays; if
         // the service is playing anything, or paused on this same playlist, nothing starts and
         // the request is still dropped.
         if (autoPlayTrack >= 0) {
            Playlist playerListInstance = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(playerListInstance);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            Playlist playerListInstance = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(playerListInstance);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Hands a new playlist to the service while keeping the track it is on; if the service is on
    * some other playlist that the new one does not match, the method returns without touching the
    * service.
    */
   private void inlineSetPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // When the service already holds exactly this playlist object the index needs no
            // carrying over.
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // carry the service's current track over to the new playlist
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index that stays -1 or out of range leaves the new playlist's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playback state so rows draw as playing, paused
            // or stopped correctly.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * True only when both exist and the service's playlist matches this screen's; most UI updates
    * and broadcast handling depend on it.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * The saved mode, or SEQUENTIAL when none was saved; a stored name that is not a constant makes
    * valueOf throw, and null is returned only when the preferences object is null.
    */
   private Playlist.ShuffleMode loadSavedShuffleMode() {
      final SharedPreferences prefs = getAudioPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
       Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private Playlist.RepeatMode loadSavedRepeatMode() {
      final SharedPreferences prefs = getAudioPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
       Playlist.RepeatMode.OFF.name())) : null;
   }

   /**
    * Saved preferences win; the playlist, then the service, then SEQUENTIAL are used only when no
    * preferences object is available.
    */
   private Playlist.ShuffleMode currentShuffleMode() {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * SHUFFLE only tints the current drawable with the accent color; the other modes reset the
    * drawable and use the inactive color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void refreshShuffleIcon() {
      updateShuffleIcon(currentShuffleMode());
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
    * saves it under PLAYLIST_MODE and shows an optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               // If the service holds the same object or an identically ordered list, it already
               // matches the shuffle just done, so it is not shuffled a second time.
               if (!audioPlaylist.hasSameOrder(playlist)) {
                  audioPlaylist.shuffle();
               }
            } else {
               audioPlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);

      // save the current mode to preferences
      final SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Same lookup order as currentShuffleMode: saved preference first, then playlist, service, and
    * OFF last.
    */
   private Playlist.RepeatMode currentRepeatMode() {
      Playlist.RepeatMode mode;
      mode = loadSavedRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Only ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
    * drawable tinted with the accent color, and OFF uses the inactive color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch (mode) {
            case OFF: {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void refreshRepeatIcon() {
      updateRepeatIcon(currentRepeatMode());
   }

   /**
    * Sets the mode on the service and the playlist, redraws the icon and saves it under
    * REPEAT_MODE so currentRepeatMode returns it later; a null or empty message skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);

      // save the new mode to preferences
      final SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Without a menu item yet, the request is remembered in progressOnReady and onCreateOptionsMenu
    * shows the progress once the item exists.
    */
   private void showRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressOnReady = false;
      } else {
         progressOnReady = true;
      }
   }

   /**
    * Clearing progressOnReady also cancels a request that was waiting for the menu.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressOnReady = false;
   }

   private static String formatTimeText(int milliseconds) {
      return TimeFormatter.format(milliseconds);
   }

   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Holds the shuffle and repeat modes; it is a named file separate from getPreferences, which
    * holds the list position.
    */
   private SharedPreferences getAudioPrefs() {
      return getSharedPreferences("com.BelvoBex.AudioActivity",
       android.content.Context.MODE_PRIVATE);
   }

   /**
    * Asks the playlist manager service to load the saved playlist file; acceptableAge is in
    * milliseconds, e.g. 86400000 = 24 * 60 * 60 * 1000 for one day, and the answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long acceptableAge) {
      Intent intent = new Intent("com.BelvoBex.Audio236280.PlaylistManager.action.LOAD",
       null,
       this,
       Audio236280_PlaylistManager.class);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
      startService(intent);
   }

   /**
    * The playlist is put into the manager's static holder before the service starts, because the
    * SAVE intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.BelvoBex.Audio236280.PlaylistManager.action.SAVE",
       null,
       this,
       Audio236280_PlaylistManager.class);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      Audio236280_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Builds the "listening to" text for an item. Example: title "Song", no artist, album "Live",
    * year "1999" gives "Song (Live, 1999)"; a remote item then gets a space and its uri appended;
    * an item without a title shows its uri alone.
    */
   private String formatNowPlaying(AudioItem item) {
      String text = "";
      if (item != null) {
         final String title = item.title;
         if (title != null && title.length() > 0) {
            text = title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            boolean hasArtist =
             artist != null
              && artist.length() > 0;
            boolean hasAlbum =
             album != null
              && album.length() > 0;
            boolean hasYear =
             year != null
              && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               text += " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     text += album;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  } else if (hasYear) {
                     text += year;
                  }
               }
               text += ")";
            }
            if (item.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         } else {
            final String fileName = item.uri;
            if (fileName != null && fileName.length() > 0) {
               // without a title, at least show the file
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
    * for the ringtone type only, a cellular radio; each failure shows its own toast, and success
    * sends the item, folder and type to SetRingtoneService.
    */
   private void startSetRingtone(int trackIndex, int ringtoneType) {
      if (isStorageMounted()) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (!item.type.isLiveStream()) {
                  if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               } else {
                  Toast.makeText(
                   this,
                   getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                   Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A missing TelephonyManager counts as having a radio; only a reported phone type of NONE
    * counts as none.
    */
   private boolean hasCellularRadio() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (manager == null || ((manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)));
   }

   /**
    * backgroundColor -1 means derive the accent from the toolbar theme's text color; if the theme
    * is missing too the previous accent is kept. The inactive color comes from the theme's icon
    * color, and the controls are tinted with these two colors.
    */
   private void applyToolbarColor(int backgroundColor) {
      // when no color is given, take it from the toolbar theme
      if (backgroundColor == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            accentColor = backgroundColor;
         }
      } else {
         accentColor = backgroundColor;
      }

      inactiveColor = accentColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(accentColor);
      }
      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(accentColor);
      }
      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      // shuffle and repeat buttons (always inactive color to start)
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(accentColor);
      }
   }

   /**
    * Rebuilds the playlist from the resource arrays in the manager service: an empty playlist
    * carrying folder, source, current modes and owner class goes into the manager's holder, and
    * the intent carries the array ids and the file to save to after expanding.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.BelvoBex.Audio236280.PlaylistManager.action.EXPAND",
       null,
       getApplicationContext(),
       Audio236280_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio236280" + "/" + "playlist_23";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = currentShuffleMode();
      expander.repeatMode = currentRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio236280_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID",
       R.array.Audio236280_track_files);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID",
       R.array.Audio236280_track_titles);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
       R.array.Audio236280_track_descriptions);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
       R.array.Audio236280_track_types);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
      // hides it.
      showRefreshAction();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private static String getEventName() {
      String activityType = "Audio";
      return activityType.toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio236280_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   /**
    * A toolbar color of -1 leaves the control bar background as it is; the title color then sets
    * the accent, with -1 meaning take it from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyToolbarColor(titleColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * File the playlist manager loads from and saves to; CACHE_FILE_NAME is the file the cache
    * service is switched to on connect.
    */
   static final String PLAYLIST_FILE_NAME = "Audio236280_playlist.json";
   static final String CACHE_FILE_NAME = "audio_cache.dat";

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track was
    * requested, and it is reset to -1 once used.
    */
   private int autoPlayTrack = -1;

   /**
    * Inflates the controls, wires buttons and the list, restores saved state and then gets the
    * playlist: loaded or built here, or left to an operation the manager service already has
    * running.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // keep a local broadcast manager instance
      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio236280_activity_title);

      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);

         // indicate that we don't want to reuse the inflate layout id
         controlsStub.setInflatedId(ViewStub.NO_ID);

         // inflate the stub widget
         View view = controlsStub.inflate();
         if (view == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // configure button handlers for the main screen
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // configure the playlist view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The layout must contain the recycler view; the rest of the class uses recyclerView without
      // null checks.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (sourceId == -1) {
         sourceId = LabelFormatter.getDefaultLabelId(this);
      }
      boolean showInitialTrackInfo = false;
      // Keys must match those written in onSaveInstanceState; a saved selectedItem means track
      // info was being fetched, so the info path is taken again.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showInitialTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (selectedItem != null) {
            showInitialTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // When the manager is idle the playlist is loaded (expandable case) or built right here;
      // when it is busy the result will come through PlaylistManagerReceiver.
      if (!Audio236280_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio236280_track_types,
           R.array.Audio236280_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // refresh the saved playlist after 24 hours, or right away
            // while track info is being shown
            loadPlaylist(showingTrackInfo
             || showInitialTrackInfo ? 0 : 86400000);
         } else {
            // the playlist is not expandable; build it directly from the
            // resource arrays
            Playlist.PlaylistExpander expander =
             new Playlist.PlaylistExpander(this);
            expander.folder = "Audio236280" + "/" + "playlist_23";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
             R.array.Audio236280_track_files,
             R.array.Audio236280_track_titles,
             R.array.Audio236280_track_descriptions,
             R.array.Audio236280_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = currentShuffleMode();
            resourceExpander.repeatMode = currentRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();
            // A built playlist is shown at once; no broadcast will arrive for it.
            playlist = resourceExpander.build();
            refreshAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start during a running operation the flags are recomputed; after
            // recreation they were already restored from the bundle.
            refreshNeeded = playlistExpandable =
             Playlist.isExpandable(this,
              R.array.Audio236280_track_types,
              R.array.Audio236280_track_files);
         }

         // Shows the spinner for an expansion started before this instance existed.
         if (Audio236280_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // volume controls change the media stream volume
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // grab the ad layout and start banner
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // record the display rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 takes the accent colors from the toolbar theme until onToolbarSwatchReady supplies real
      // colors.
      applyToolbarColor(-1);
   }

   /**
    * Keeps share as an always-visible action or removes it, and keeps the refresh item only when
    * refreshNeeded, replaying a progress request remembered in progressOnReady.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressOnReady) {
            showRefreshAction();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved first, because the expanded playlist calls
            // refreshAdapter, which scrolls to the saved row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share: {
            String text = "";
            // With a loaded track the text is the service's now-playing text plus the uri of a
            // remote item; otherwise the playlist's current item is formatted, and the source
            // label is the fallback.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0
                && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // no prepared player; share the playlist's current item
               AudioItem currentItem = playlist.getCurrentItem();
               text = formatNowPlaying(currentItem);
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, LabelFormatter.getLabel(this, sourceId));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(share);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu submenu = shuffleMenu.getSubMenu();
         if (submenu != null) {
            MenuItem shuffleSubItem;
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleSubItem = submenu.findItem(R.id.shuffle_mode_off);
            } else {
               shuffleSubItem = submenu.findItem(R.id.shuffle_mode_on);
            }
            if (shuffleSubItem != null) {
               shuffleSubItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu submenu = repeatMenu.getSubMenu();
         if (submenu != null) {
            MenuItem repeatSubItem;
            switch (currentRepeatMode()) {
               case ONE_TRACK:
                  repeatSubItem = submenu.findItem(R.id.repeat_mode_single);
                  break;
               case ALL_TRACKS:
                  repeatSubItem = submenu.findItem(R.id.repeat_mode_all);
                  break;
               case OFF:
               default:
                  repeatSubItem = submenu.findItem(R.id.repeat_mode_off);
                  break;
            }
            if (repeatSubItem != null) {
               repeatSubItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      // Play hands this playlist to the service and plays its current index, or index 0 when there
      // is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            Intent intent = new Intent(audioService.getPlayAction(),
             null,
             this,
             audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // Prev and next go to the service only while it plays this playlist; otherwise they just
         // move the playlist's own cursor and redraw the rows.
         if (isPlaylistActive()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next) {
         if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as SHUFFLE and turned
         // off.
         Playlist.ShuffleMode mode = currentShuffleMode();
         switch (mode) {
            case SEQUENTIAL:
               mode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
               break;
            case SHUFFLE:
            default:
               mode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
               break;
         }
      } else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
         Playlist.RepeatMode mode = currentRepeatMode();
         switch (mode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Only expandable playlists are refreshed: an expanded but unsaved playlist is expanded again,
    * and a saved one is reloaded when older than 24 hours.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.onActivityRestart();

         PlaylistStatus plistStatus = Audio236280_PlaylistManager.readStatus(this);
         if (plistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (plistStatus == PlaylistStatus.SAVED) {
            // reload from disk if the saved playlist is older than 24 hours
            loadPlaylist(86400000); // 24 hrs
         }
      }
   }

   @Override
   public void onPause() {
      super.onPause();

      // Saved on every pause so refreshAdapter can restore the scroll position later.
      saveListPosition();

      retainingConfig = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Everything onCreate reads back is written here under the same keys; the description scroll
    * offset is taken from the live dialog view only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (selectedItem != null) {
         outState.putParcelable("GettingTrackInfo", selectedItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this,
       (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   private LocalBroadcastManager localBroadcast;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   @Override
   public void onDestroy() {
      // Cancelling the info task stops its callback from showing a dialog on a destroyed activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      selectedItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Binds both services and registers the three local receivers; the receiver fields are null
    * only after onStop, so each start registers each receiver once.
    */
   @Override
   public void onStart() {
      super.onStart();

      streamMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
         // service if it is not running.
         Intent intent = new Intent("com.BelvoBex.audio.action.START",
          null,
          this,
          AudioService.class);
         intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound like the audio service, so cacheConnection hands it over.
      if (!cacheBound) {
         bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.BelvoBex.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcast.registerReceiver(audioReceiver, serviceFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter service2Filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
         service2Filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
         service2Filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcast.registerReceiver(ringtoneReceiver, service2Filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter service3Filter = new IntentFilter("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_LOADED");
         service3Filter.addAction("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         service3Filter.addAction("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_SAVED");
         service3Filter.addAction("com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         service3Filter.addAction("com.BelvoBex.Audio236280.PlaylistManager.broadcast.ERROR");
         service3Filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcast.registerReceiver(playlistReceiver, service3Filter);
         }
      }

      // Draws the idle state right away; onServiceConnected redraws once the service arrives.
      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds both services, unregisters the receivers and drops cached views so they
    * are looked up again after restart.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio236280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Cancelled before the cache service is unbound, since the task calls the service on every
      // item.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null) {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next title and seek updates look the views up again.
      titleView = null;
      seekBar = null;

      hideRefreshAction();
      hideTimeIndicator();
   }

   /**
    * Dialog 2 shows track info from an inflated layout kept in trackInfoView for onPrepareDialog;
    * dialog 3 is an indeterminate progress dialog shown while info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog = null;
      LayoutInflater inflater;
      android.support.v7.app.AlertDialog.Builder builder;
      switch (id) {
         case 2:
            inflater = LayoutInflater.from(this);
            trackInfoView =
             inflater.inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this)
             .setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                 }
              })
             .setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                 }
              });
            dialog = builder.create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes dialog 3 so it is created afresh next time
            // instead of reused.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     selectedItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Dialog 2 fills the info layout from the trackInfo fields, hiding each heading, line and text
    * group whose value is null or empty; dialog 3 starts the fetch for selectedItem.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            if (showingTrackInfo && trackInfoView != null) {
               final TextView titleText =
                (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  // show a "track has no title" message instead of an empty title
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleText.setText(trackInfoTitle);
                  } else {
                     titleText.setText(getString(R.string.track_has_no_title));
                  }
               }

               // track meta data
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               text = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               text = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }

               // shoutcast info
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }

               // description block
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               text = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after the text is laid out; before layout the
                        // content has no height to scroll to.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3:
            // Copied into a final local so the callbacks and runnables below can use it after
            // selectedItem is cleared.
            final AudioItem item = selectedItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A live stream is queried only when its uri differs from lastBadHtml; otherwise
                  // the info dialog opens with empty stream info.
                  if (isNewBadHtml(item.uri)) {
                     selectedItem = item;
                     StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio236280$16(this, item));
                     infoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] { item.uri });
                  } else {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               } else {
                  selectedItem = item;
                  TrackInfoCallback callback = new Audio236280$17(this, item);
                  // Bundled assets are read through a file descriptor under the playlist folder;
                  // for example uri "track.mp3" with folder "Audio236280/playlist_23" opens
                  // "Audio236280/playlist_23/track.mp3".
                  if (item.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                     infoTask = assetInfoTask;
                     try {
                        String trackUrl = item.uri;
                        String basePath = playlist != null ? playlist.folder : "Audio236280/playlist_23";
                        if (basePath != null && !"".equals(basePath)) {
                           trackUrl = basePath + "/" + trackUrl;
                        }
                        AssetFileDescriptor file = getAssets().openFd(trackUrl);
                        assetInfoTask.execute(new AssetFileDescriptor[] { file });
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        selectedItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(item, TrackInfo2.empty());
                              }
                           });
                        }
                     }
                  } else {
                     StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                     infoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] { item.uri });
                  }
               }
            } else {
               if (handler != null) {
                  handler.post(new Audio236280$19(this));
               }
            }
            break;
      }
   }

   /**
    * Receives fetched info from any thread: the task fields are cleared at once, and the dialog
    * work is posted to the UI thread, where the progress dialog is removed and dialog 2 is filled
    * and shown.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
      infoTask = null;
      selectedItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               String trackInfoText;
               // TrackInfo2.empty() is compared by identity as the "no data" marker. Only the item
               // title and description are shown in that case.
               if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoText = "";
               } else {
                  String lineSeparator = System.getProperty("line.separator");
                  if (trackInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  // A non-zero status is reported online; the listener counts and bitrate follow
                  // on separate lines.
                  trackInfoText = getString(
                   trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                   + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                   + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                   + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                   + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               trackInfoShoutcast = trackInfoText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * The menu item id is the track index and the group id the action, matching
    * onCreateItemContextMenu; for example group 2 at row 4 without write permission goes to
    * requestWriteSettings(2, 4), then after the grant to ensureStoragePermission(2, 4) and finally
    * startSetRingtone(4, TYPE_NOTIFICATION).
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      int trackIndex = item.getItemId();
      // this may be -1 if no list item was selected
      if (trackIndex != -1) {
         int groupId = item.getGroupId();
         Intent intent;
         switch (groupId) {
            case 1:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(1, trackIndex);
                  } else {
                     requestWriteSettings(1, trackIndex);
                  }
               }
               break;
            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(2, trackIndex);
                  } else {
                     requestWriteSettings(2, trackIndex);
                  }
               }
               break;
            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(3, trackIndex);
                  } else {
                     requestWriteSettings(3, trackIndex);
                  }
               }
               break;
            case 4:
               if (shareEnabled) {
                  // The share intent is started only when an item was found; the failure paths
                  // show a toast instead.
                  intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String text = formatNowPlaying(audioItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, LabelFormatter.getLabel(this, sourceId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     // Dialog 3 reads selectedItem in onPrepareDialog to start the fetch.
                     selectedItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            case 11:
               // download the item, then play it
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                     // since PendingIntents with equal intents and request codes would otherwise
                     // be reused and replaced.
                     int autoPlayId = IdGenerator.next();
                     Playlist contextPlaylist = playlist;

                     // the play intent is started once the download is ready
                     final String artTitle = audioItem.title;
                     // This play intent is handed to the download, so the track plays only after
                     // the download finishes; it names the playlist, the manager prefix and an
                     // intent the audio service can use to load the playlist file.
                     Intent intentCommand = new Intent("com.BelvoBex.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);
                     intentCommand.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                     intentCommand.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                     if (contextPlaylist != null) {
                        intentCommand.putExtra("com.BelvoBex.extra.PLAYLIST_ID", contextPlaylist.id);
                     }
                     intentCommand.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio236280_PlaylistManager.getActionPrefix());
                     if (artTitle != null && !artTitle.isEmpty()) {
                        intentCommand.putExtra("com.BelvoBex.extra.TITLE", artTitle);
                     }
                     Intent loadIntent = Audio236280_PlaylistManager.buildLoadIntent(
                      this, PLAYLIST_FILE_NAME);
                     PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                     intentCommand.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                     PendingIntent pi = PendingIntent.getService(this, autoPlayId, intentCommand, 0);
                     if (pi != null) {
                        if (cacheService != null) {
                           cacheService.startDownload(audioItem.uri,
                            false, true, pi);
                        } else {
                           // not connected to the cache service; ask it to download
                           // through an intent
                           intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                           intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                           intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pi);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case 14:
            case 15:
               playTrack(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 12:
               // download only
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                     } else {
                        intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                         null,
                         getApplicationContext(),
                         AudioCacheService.class);
                        intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            case 19:
               // delete the cached file
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteFromCache(audioItem.uri);
                     } else {
                        intent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                         null,
                         getApplicationContext(),
                         AudioCacheService.class);
                        intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            case 13:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case 16:
               // Pause and stop act only on the service's current track of this playlist;
               // selecting them for another row does nothing.
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(),
                   null,
                   this,
                   audioService.getClass());
                  startService(intent);
               }
               break;
            case 17:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(),
                   null,
                   this,
                   audioService.getClass());
                  startService(intent);
               }
               break;
            case 18:
               // reset the playback position of the item
               if (audioService != null && playlist != null) {
                  // Resetting sets the item's cached size to 0; only for the current track on the
                  // active playlist does the service also seek to 0.
                  boolean needsRefresh = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        String uriString = playlist.getItemUri(trackIndex);
                        cacheService.setItemSize(uriString, 0);
                     }
                     needsRefresh = true;
                  } else {
                     if (cacheService != null) {
                        String uriString = playlist.getItemUri(trackIndex);
                        cacheService.setItemSize(uriString, 0);
                        needsRefresh = true;
                     }
                  }
                  if (needsRefresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Receives the AudioService from its binder, redraws the UI, and then aligns the playlists: the
    * service's instance replaces the activity's when they match, and the activity's list is given
    * to a service that has none.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         ServiceBinder binder = (ServiceBinder) iBinder;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         refreshPlaybackUi();

         if (audioService != null
          && isPlaylistActive()
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkController != null) {
               blinkController.start();
            }
         }

         // synchronize the player's playlist with the activity's playlist
         if (playlist != null && audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // A service holding a different non-empty playlist is left on it; this screen then
            // stays inactive until the user plays something.
            if (playerPlaylist != null && playerPlaylist.size() != 0) {
               if (playlist.isSameAs(playerPlaylist)) {
                  // use the player's instance of the same playlist
                  playlist = playerPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playerPlaylist);
                  }
               }
            } else {
               // the player has no playlist yet; assign the activity's list
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // Auto-play runs here as well as in refreshAdapter, because either the service or the
            // playlist may be ready last.
            if (autoPlayTrack >= 0) {
               // a specific track must be played
               playTrack(autoPlayTrack);

               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               // play from the beginning
               playTrack(0);

               autoPlayPending = false;
            }
         }

         // always set the current mode buttons, even if they're disabled,
         // as they _can_ be switched when no playback is going on.
         refreshShuffleIcon();
         refreshRepeatIcon();
      }

      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         serviceBound = false;
      }
   };

   /**
    * On connect the cache service is pointed at CACHE_FILE_NAME and then loads and merges this
    * activity's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         ServiceBinder binder = (ServiceBinder) iBinder;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         cacheService.setCurrentFile(CACHE_FILE_NAME);
         cacheService.startLoadAndMerge("Audio236280_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         cacheObserver = null;
      }
   };

   private AudioCacheService cacheService;
   private boolean cacheBound;
   private CacheSyncTask cacheSyncTask;

   /**
    * Sets the playlist cursor, then plays only when the adapter has an item at that index and the
    * service is bound; the play intent also serves as the bind intent when the service is not
    * bound yet.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
         intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // look up the title view again on the next title update
         titleView = null;

         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Negative positions (no row) are ignored; any other row starts playback of that track.
    */
   @Override
   public void onItemClick(int position) {
      if (position < 0) return;

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu: each entry uses the row position as item id and an action number as
    * group, the numbers onContextItemSelected switches on; the ringtone entry appears only on
    * devices with a cellular radio.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
         menu.setHeaderTitle(selectedItem.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasCellularRadio()) {
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }
}
