/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop,
 * next and previous commands to a bound AudioService, and keeps per-track download state in step
 * with a bound AudioCacheService. At creation the playlist is either built from resource arrays or
 * loaded from a saved file by Audio238031_PlaylistManager. The manager hands the list back through
 * a static slot and a local broadcast. Once onStart binds the services, the playback connection
 * merges the activity's playlist with the service's. Local broadcast receivers then keep the seek
 * bar, the title, the buttons and the list rows current until onStop unbinds, unregisters and
 * saves. Shuffle and repeat modes live in SharedPreferences and are copied onto both the
 * activity's and the service's playlists, while per-track context actions (set as ringtone, share,
 * track info, cache control) run through permission dialogs or helper services.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Most state is kept in fields shared by the
 * lifecycle callbacks, the receivers and the service connections.
 */
@SuppressWarnings("ALL")
public class Audio238031 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls. The track info dialog
   * shows gathered details, and the other id is the spinner shown while those details are fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  //region Activity state fields
  private boolean serviceBound = false;
  /**
   * Set before bindService in onStart and playTrackAt so a second bind is not started while the
   * first is pending; onStop clears it together with serviceBound.
   */
  private boolean serviceStarting = false;
  /**
   * True while the track info dialog should be on screen. onPrepareDialog fills the dialog only
   * when it is set, the OK and cancel handlers clear it, and it survives recreation through the
   * saved-state bundle.
   */
  boolean trackInfoShowing;
  /**
   * Item whose details are being fetched. It is saved as a Parcelable, and when onCreate restores
   * it the playlist load is forced with a maximum age of zero.
   */
  AudioItem pendingItem;

  /**
   * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the dialog's description. It is captured on save and reapplied by a posted
   * scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Track info texts filled by showTrackInfo and restored from the bundle. An empty or null value
   * hides that section of the dialog, with its heading and divider.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text passed to setTrackTitleText, kept even when the title view is missing. Several
   * places compare it with the no_track string to decide whether the title was already changed.
   */
  private String statusText;

  /**
   * The activity's own playlist object. It is compared with the service's list through isSameAs to
   * decide whether commands go to the service or only move the local cursor.
   */
  private Playlist playlist;

  /**
   * Shared helper that answers isParentReachable for every instance.
   */
  private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
  //endregion

  //region setRingtone fields
  private SetRingtoneReceiver ringtoneReceiver;
  //endregion

  //region Fields and methods for options menu
  private boolean refreshNeeded;
  /**
   * The refresh menu item, kept only when refreshNeeded is true at menu creation. It is null
   * before the menu exists or after the item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a request to show the refresh spinner made before the menu existed.
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean refreshProgressPending;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // This is called when the user views the options menu.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu modeSubMenu = shuffleMenuItem.getSubMenu();
      if (modeSubMenu != null) {
        MenuItem shuffleModeItem;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        boolean shuffle = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
        int menuItemId = (shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        shuffleModeItem = modeSubMenu.findItem(menuItemId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu modeSubMenu = repeatMenuItem.getSubMenu();
      if (modeSubMenu != null) {
        MenuItem repeatModeItem;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        repeatModeItem = modeSubMenu.findItem(menuItemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // This is called when the user selects an options menu item.
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      case R.id.repeat_mode_off:
        // Repeat items take effect only when a playlist exists; otherwise handled stays false and
        // super receives the item.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          handled = true;
        }
        break;
      case R.id.refresh:
        // Saves the scroll position before asking the playlist manager to rebuild the list from
        // resources.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Share text is chosen in order: the service's now-playing text, unless it is the no_track
      // placeholder, followed by the stream URI for a remote current item. Failing that it is the
      // listening text of the local playlist's current item, and finally "listening to" with the
      // app label.
      case R.id.share:
        String nowListeningText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowListeningText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem streamingItem = audioService.getCurrentItem();
          if (streamingItem != null && streamingItem.isRemote()) {
            // A space separates the title and the URI only when a title was added, so a remote
            // item with no title shares the bare URI.
            if (nowListeningText.length() > 0) {
              nowListeningText += " ";
            }
            nowListeningText += streamingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowListeningText = getListeningText(playlist.getCurrentItem());
        }
        if (nowListeningText.length() == 0) {
          String appName = LabelFormatter.getLabel(this, fallbackNameRes);
          nowListeningText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListeningText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          // The stop command is an intent sent to the service's own class with its stop action.
          // Nothing is sent when the service is not bound yet, but the item still counts as
          // handled.
          Intent stopPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopPlayer);
        }
        handled = true;
        break;
    }
    // At most one of the two is set for a given id, so the else branch only avoids a needless
    // check.
    if (shuffleMode != null) {
      setShuffleMode(shuffleMode, null);
    } else if (repeatMode != null) {
      setRepeatMode(repeatMode, null);
    }
    return (handled ? true : super.onOptionsItemSelected(item));
  }
  //endregion

  //region AudioServiceReceiver class
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean currentPlaylistPlaying = isPlayingCurrentPlaylist();
      if (!currentPlaylistPlaying) {
        return;
      }

      // The state extra must be the name of a PlaybackState constant, because valueOf throws on
      // null or unknown names. After any state the adapter is refreshed so row indicators follow
      // playback.
      if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.BelvoBex.extra.STATE");
        intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Paused keeps the position shown but starts blinking the elapsed time.
          case Paused:
            updatePlayButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          // Stopped zeroes the progress, shows the play button and clears the title, unless the
          // title already shows the no_track text.
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopProgressBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          // Preparing shows the service's title and the pause button at once and rewinds the
          // displayed position to 0:00 before any position broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopProgressBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // Playing runs the full refresh, which also restarts the one-second progress updater.
            refreshPlaybackUi();
            updatePlayButtons(true);
            stopProgressBlink();
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTrackTitleText(nowPlaying);
      } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }
  //endregion


  //region PlaylistManagerReceiver class
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced, because afterwards isSameAs
        // would compare against the new object. A service with no playlist counts as playing this
        // one.
        boolean currentPlaylistPlaying = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // The modes are read before the swap so the loaded list takes the user's current settings
        // rather than the ones it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio238031_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeWithService(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The merged list is written back, so the saved file carries the current modes and
          // index.
          savePlaylistState();
          if (currentPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 every time a playlist is handed to the service.
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // A reload while paused must restart the elapsed-time blink, which refreshPlaybackUi
          // does not do.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if ("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays and announced
        // later with PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case, except no save is requested here, because the expand
        // intent already asks the manager to save after expanding. The refresh spinner is hidden
        // even when no list came back.
        boolean currentPlaylistPlaying = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio238031_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeWithService(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (currentPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.BelvoBex.Audio238031.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
        // effect, which ends the refresh spinner.
        String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }
  //endregion

  //region AudioCacheServiceReceiver class
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  //endregion

  //region RingtoneReceiver class
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  //endregion

  //region AudioItem list and Context menu
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a telephony-capable device; hasTelephony treats a missing
    // TelephonyManager as having one.
    if (ringtoneEnabled && hasTelephony()) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      Intent intent = null;
      boolean playStarted = false;
      switch (item.getGroupId()) {
        // Groups 1 to 3 share one flow: when system settings can already be written, only the
        // storage permission is checked; otherwise the write-settings screen comes first. The
        // group number travels on as pendingRequestType and as the permission request code.
        case 1: {
          if (!ringtoneEnabled) {
            break;
          }
          if (canWriteSettings()) {
            requestStorageAndSet(1, itemId);
          } else {
            requestWriteSettingsAndSet(1, itemId);
          }
          break;
        }
        case 2: {
          if (!notificationEnabled) {
            break;
          }
          if (canWriteSettings()) {
            requestStorageAndSet(2, itemId);
          } else {
            requestWriteSettingsAndSet(2, itemId);
          }
          break;
        }
        case 3: {
          if (!alarmEnabled) {
            break;
          }
          if (canWriteSettings()) {
            requestStorageAndSet(3, itemId);
          } else {
            requestWriteSettingsAndSet(3, itemId);
          }
          break;
        }
        case 4: {
          if (!shareEnabled) {
            break;
          }
          // A missing playlist or item shows an error toast and leaves shareIntent null, so
          // nothing is started.
          Intent shareIntent = null;
          String shareText = "";
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(itemId);
            if (shareItem != null) {
              shareText = getListeningText(shareItem);
              // An empty listening text falls back to "listening to" with the app label.
              if (shareText.length() == 0) {
                String appName = LabelFormatter.getLabel(this, fallbackNameRes);
                shareText = getString(R.string.listening_to, appName);
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
          break;
        }
        // Only records the item and opens the progress dialog. The fetch itself starts in
        // onPrepareDialog, which runs when that dialog is shown.
        case 6: {
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(itemId);
            if (currentItem != null) {
              pendingItem = currentItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // Downloads the item into the cache and plays it when done. Live streams and items that
        // are not cacheable are skipped. The play command is wrapped in a PendingIntent whose
        // request code comes from IdGenerator, so it does not reuse a PendingIntent already
        // created for another track. The command also carries a second PendingIntent that reloads
        // the saved playlist.
        case 11: {
          if (playlist != null) {
            AudioItem queuedItem = playlist.getItem(itemId);
            if (queuedItem != null && queuedItem.isCacheable() && !queuedItem.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = queuedItem.title;
              Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio238031_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
              }
              Intent loadIntent = Audio238031_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
                // same autoplay PendingIntent starts the service.
                if (cacheService != null) {
                  cacheService.startDownload(queuedItem.uri, false, true, autoplayIntent);
                } else {
                  Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", queuedItem.uri);
                  cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(cacheIntent);
                }
                playStarted = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Queues a download without autoplay. When the cache service is not bound, the DOWNLOAD
        // intent left in intent is started after the switch.
        case 12: {
          if (playlist != null) {
            AudioItem bufferItem = playlist.getItem(itemId);
            if (bufferItem != null && bufferItem.isCacheable() && !bufferItem.type.isLiveStream()) {
              if (cacheService == null) {
                intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.BelvoBex.extra.FROM_URI", bufferItem.uri);
                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
              } else {
                cacheService.download(bufferItem.uri);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancel works only against a bound cache service; otherwise the selection is consumed
          // with no effect.
          if (playlist != null && cacheService != null) {
            AudioItem downloadItem = playlist.getItem(itemId);
            if (downloadItem != null) {
              cacheService.cancelDownload(downloadItem.uri);
            }
          }
          break;
        }
        // Both ids simply play the selected row.
        case 14:
        case 15:
          playTrackAt(itemId);
          playStarted = true;
          break;
        case 16: {
          // Pause applies only when the selected row is the current track of the list the service
          // is playing; for any other row nothing happens.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          }
          break;
        }
        // For the service's current track it rewinds playback to 0 and, when the cache is bound,
        // resets the stored size to 0. For any other row only the size is reset. The rows are
        // redrawn only when something changed.
        case 18: {
          boolean itemChanged = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
              }
              itemChanged = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getItemUri(itemId), 0);
              itemChanged = true;
            }
            if (itemChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Removes the cached copy, directly when the cache service is bound, otherwise through a
        // DELETE intent started after the switch.
        case 19: {
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem(itemId);
            if (deleteItem != null) {
              if (cacheService == null) {
                intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.BelvoBex.extra.FROM_URI", deleteItem.uri);
              } else {
                cacheService.deleteFromCache(deleteItem.uri);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      // An intent built by a case takes precedence, so the analytics calls run only for cases that
      // started playback without leaving an intent.
      if (intent != null) {
        startService(intent);
      } else if (playStarted) {
        getEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  //endregion

  //region Save archive state
  private void savePlaylistState() {
    Intent intent = new Intent("com.BelvoBex.Audio238031.PlaylistManager.action.SAVE", null, this,
        Audio238031_PlaylistManager.class);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio238031_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  //endregion

  //region Track info variables
  volatile String lastBadHtml;
  /**
   * The running details task. It is cancelled with interruption when the progress dialog is
   * cancelled and in onDestroy.
   */
  TrackInfoTask metadataTask;
  /**
   * Reset to null in cacheConnection's onServiceDisconnected.
   */
  private TrackInfoLoader metadataSession;
  //endregion

  //region TrackInfo
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    metadataTask = null;
    pendingItem = null;
    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String infoText = "";
        // With no details, or the shared empty instance, only the item title is shown and the
        // stream section stays empty, which hides it.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
          trackInfoTitle = item.title;
        } else {
          // The song title follows the item title after two line separators; for item "Radio" and
          // song "Song" the title becomes "Radio", a blank line, then "Song".
          String eol = System.getProperty("line.separator");
          if (trackInfo.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
          } else {
            trackInfoTitle = item.title;
          }
          // Five stream lines: online when status is non-zero, otherwise offline, then current and
          // unique listeners, peak, maximum and bitrate, each from its own format string.
          infoText =
              getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
              getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
              getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
              getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
              getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoShoutcast = infoText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every fetched item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        trackInfoShowing = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
      }
    });
  }
  //endregion

  //region Variables
  private int autoPlayTrack = -1;
  /**
   * Gates the matching context-menu entries and their handlers; all start true, and shareVisible
   * decides whether the toolbar share action is kept.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  /**
   * True between cacheConnection's connect callback and the unbind in onStop; false again after a
   * disconnect.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Cancelled and cleared in onStop.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Label resource passed to LabelFormatter for share fallbacks; -1 is passed through as is.
   */
  int fallbackNameRes = -1;
  /**
   * File name the playlist manager loads from and saves to.
   */
  static final private String PLAYLIST_FILENAME = "Audio238031_playlist.json";
  /**
   * Chooses between a saved, expandable playlist and one built directly from resources. It also
   * gates the save in onStop and the reload in onRestart, and is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both playlist and service are available. onCreate sets it
   * false.
   */
  private boolean resumePending;
  /**
   * Carries a set-as-sound request through the permission and settings dialogs. -1 means none
   * pending; every path that finishes or abandons the request resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private int toolbarColor;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainedInstance;
  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Tint colours for the controls, replaced by applyThemeColors in onCreate and again when the
   * toolbar swatch arrives.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Created with the activity, so posted Runnables run on that thread's looper.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 until then or when no display is returned.
   */
  private int rotation = -1;
  //endregion

  //region AndromoActivity overrides
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio238031_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static helper for the "material" key.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackIndex != -1) {
            requestStorageAndSet(pendingRequestType, pendingTrackIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play) {
      if (audioService != null) {
        // Play first makes the service adopt this playlist and then starts at the playlist's
        // current index, or 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        // Without the service playing this list, prev and next only move the local cursor and
        // redraw the rows; nothing starts playing.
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
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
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
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio238031_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID (-1) keeps the id the inflated root has in its own layout rather than overriding it.
      musicControls.setInflatedId(-1);
      View v = musicControls.inflate();
      if (v == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView is used without a null check, so the content layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean needMetadata = false;
    // Restores track-info, title and refresh state. A restored pendingItem marks that the details
    // fetch must run again.
    if (savedInstanceState != null) {
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needMetadata = true;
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
        setTrackTitleText(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent has no "AutoPlayTrack" extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    resumePending = false;

    // When the manager is idle, an expandable list is loaded from its saved file. The maximum age
    // is 0 while a details fetch or dialog is being restored, otherwise 86,400,000 ms (24 hours).
    // A non-expandable list is built synchronously from the resource arrays and shown.
    if (!Audio238031_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio238031_track_types, R.array.Audio238031_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeMillisecs = (needMetadata || trackInfoShowing) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238031/playlist_43";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio238031_track_files,
            R.array.Audio238031_track_titles, R.array.Audio238031_track_descriptions,
            R.array.Audio238031_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, its broadcast will deliver the list. Only a fresh start
      // recomputes expandability, because a restored value is already in place, and the spinner is
      // requested when an expansion is running.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238031_track_types, R.array.Audio238031_track_files);
      }
      if (Audio238031_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                trackInfoShowing = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                trackInfoShowing = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the spinner interrupts the running task and forgets the pending item. It is
        // removed rather than dismissed so the next showDialog builds it afresh.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true /* mayInterruptIfRunning */);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true /* mayInterruptIfRunning */);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }


  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (trackInfoShowing) {
        if (trackInfoView == null) {
          return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String titleValue = trackInfoTitle;
          if (titleValue == null || titleValue.length() <= 0) {
            titleValue = getString(R.string.track_has_no_title);
          }
          titleText.setText(titleValue);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; an immediate
              // scrollTo could be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams are queried only when the URI differs from lastBadHtml; otherwise empty
      // details are shown at once. Other items are read from the bundled asset file or fetched by
      // URI.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask2.Listener streamInfoListener = new Audio238031$16(this, item);
            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
            metadataTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback loader = new Audio238031$17(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(loader);
            metadataTask = assetTask;
            try {
              String assetFolder = "";
              String fileName = item.uri;
              // Asset paths are relative to the playlist folder when one is set, e.g. folder "a"
              // and uri "b.mp3" opens "a/b.mp3".
              String folderName = playlist != null ? playlist.folder : "Audio238031/playlist_43";
              if (folderName != null && !"".equals(folderName)) {
                assetFolder = folderName;
              }
              if (assetFolder != "") {
                fileName = assetFolder + "/" + fileName;
              }
              // openFd throws IOException when the asset is missing; the catch then clears the
              // fetch state and posts empty details, so the spinner still closes.
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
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
            StreamInfoTask streamTask = new StreamInfoTask(loader);
            metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        handler.post(new Audio238031$19(this));
      }
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio238031_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    // Both flags are checked so a bind already in flight, from here or from playTrackAt, is not
    // repeated.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent creationIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
      creationIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
      bindService(creationIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound like the audio service, so cacheConnection hands it over.
    if (!cacheBound) {
      bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter bos = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
      bos.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      bos.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
      bos.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
      bos.addAction("com.BelvoBex.broadcast.ERROR");
      bos.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, bos);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter bos = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
      bos.addAction("com.BelvoBex.SetRingtoneService.ERROR");
      bos.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, bos);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter bos = new IntentFilter("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_LOADED");
      bos.addAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      bos.addAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_SAVED");
      bos.addAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      bos.addAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.ERROR");
      bos.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, bos);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio238031_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistState();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshAction();
    stopProgressBlink();
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int secondary) {
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(secondary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  //endregion

  //region Helper methods
  private void applyThemeColors(int accent) {
    // -1 means: derive the accent from the toolbar theme
    if (accent == -1) {
      int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attrResId != 0) {
        accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
        activeColor = accent;
      }
    } else {
      activeColor = accent;
    }
    inactiveColor = activeColor;
    int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attrResId != 0) {
      inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, attrResId), activeColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(activeColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView) findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(activeColor);
    }
  }

  /**
   * Before API 23 (M) there is no runtime check, so writing settings is treated as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Places a stub playlist with folder, source, modes and owner in the manager's static slot. The
   * service then fills it from the resource array ids in the intent and saves it, as the last
   * extra asks. The spinner is shown at once.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.BelvoBex.Audio238031.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio238031_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio238031/playlist_43";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio238031_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238031_track_files);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238031_track_titles);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238031_track_descriptions);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238031_track_types);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private static String getEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private boolean hasTelephony() {
    // A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means
    // none.
    TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    // True only for MEDIA_MOUNTED; a read-only mount does not count.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is how old, in
   * milliseconds, the saved file may be.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.BelvoBex.Audio238031.PlaylistManager.action.LOAD", null, this,
        Audio238031_PlaylistManager.class);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * With the service playing this list, the seek bar maximum is the service duration, a position
   * of -1 shows as 0:00, and the one-second updater starts while audio is playing. Otherwise the
   * whole player is reset to a disabled, empty state.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          String time = "0:00";
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            time = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(time);
          int totalDuration = audioService.getDuration();
          time = "0:00";
          if (totalDuration != -1) {
            time = TimeFormatter.format(totalDuration);
          }
          setTotalTimeText(time);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every refresh. A drag seeks the service only while it still
        // plays this list, but the elapsed text always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopProgressBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  //endregion

  //region Services, service connections, booleans, and variables
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;
  /**
   * Reposts itself every 1000 ms only while the service is playing, so the chain ends by itself on
   * pause or stop. It also stops once seekBar is cleared in onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          String currentTime = TimeFormatter.format(currentPosition);
          setCurrentTimeText(currentTime);
        } else {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * On connect, the activity takes the service instance from the binder and refreshes the UI. It
   * then either gives the service this playlist, when the service has none or an empty one, or
   * adopts the service's instance when both describe the same list, so both share one current
   * index. Finally it handles a pending autoplay or resume.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlist2 = audioService.getPlaylist();
        if (playlist2 == null || playlist2.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(playlist2)) {
          playlist = playlist2;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
          if (newAdapter != null) {
            ((PlaylistAdapter) newAdapter).setPlaylist(playlist2);
          }
        }
        // A requested autoplay row wins over a resume, and both flags are cleared after use so a
        // reconnection does not replay them.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          resumePending = false;
        } else if (resumePending) {
          playTrackAt(0);
          resumePending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Points the cache service at "audio_cache.dat" and starts merging "Audio238031_cache.dat" into
   * it as soon as it connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.startLoadAndMerge("Audio238031_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      metadataSession = null;
    }
  };
  //endregion

  //region Cache metadata and task class
  final class PlaylistCacheTask extends AsyncTask {
    Audio238031 activity;
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null) {
        if (activity.cacheService != null) {
          boolean keepCached = CachePrefs.isCacheEnabled();
          boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
          if (activity.audioService != null) {
            int count = 0;
            int index = 0;
            boolean currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
            count = activity.playlist.size();
            while (index < count && !isCancelled()) {
              AudioItem audioItem = activity.playlist.getItem(index);
              if (audioItem != null) {
                String itemUri = audioItem.uri;
                boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                if (activity.cacheService.containsItem(itemUri)) {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                  boolean fileExists;
                  if (cacheItem.cached) {
                    // A record marked cached stays so only when caching is enabled and its file
                    // exists; otherwise the flag is cleared.
                    fileExists = (keepCached && activity.cachedFileExists(cacheItem.fileName));
                    if (!fileExists) {
                      activity.cacheService.setItemFlag(itemUri, false);
                      changed = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // A DOWNLOADED record without the cached flag is flagged when the file exists
                    // and reset to NONE when it does not; either way the row changes.
                    fileExists = (keepCached && activity.cachedFileExists(cacheItem.fileName));
                    if (fileExists) {
                      activity.cacheService.setItemFlag(itemUri, true);
                    } else {
                      activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // QUEUED downloads are resumed only when auto-download is enabled and the item
                  // is a cacheable non-live track.
                  if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                      activity.cacheService.download(audioItem.uri);
                    }
                  } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                      && (!currentTrack || !itemIsCurrent)) {
                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
                // The service's current item gets STREAMING or PLAYING while audio plays and
                // PAUSED while paused.
                if (currentTrack) {
                  if (itemIsCurrent) {
                    if (activity.audioService.isPlaying()) {
                      if (activity.audioService.isStreaming()) {
                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                      } else {
                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                      }
                      changed = true;
                    } else if (activity.audioService.isPaused()) {
                      activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                      changed = true;
                    }
                  }
                }
              }
              index++;
            }
          } else {
            // Without the audio service only the file checks run; playback states are left as
            // stored.
            for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem != null) {
                String itemUri = audioItem.uri;
                if (activity.cacheService.containsItem(itemUri)) {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                  boolean fileExists;
                  if (cacheItem.cached) {
                    fileExists = (keepCached && activity.cachedFileExists(cacheItem.fileName));
                    if (!fileExists) {
                      activity.cacheService.setItemFlag(itemUri, false);
                      changed = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    fileExists = (keepCached && activity.cachedFileExists(cacheItem.fileName));
                    if (fileExists) {
                      activity.cacheService.setItemFlag(itemUri, true);
                    } else {
                      activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        } else if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }
      return changed;
    }
    @Override
    protected void onPostExecute(Object result) {
      if (!isCancelled() && ((Boolean)result).booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  //endregion

  //region Helper methods

  private boolean cachedFileExists(String fileName) {
    // False for a null or empty name or an unbound cache service; otherwise the file at the
    // service's path must exist.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Builds "title (artist, album, year)" with only the parts present, e.g. title "T", artist "A",
   * year "Y" gives "T (A, Y)". Remote items add their URI after a space. An item without a title
   * uses its URI alone, and the result is wrapped in the listening_to format.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artistName = item.artist;
        String trackYear = item.year;
        String albumName = item.album;
        boolean artist = (artistName != null && artistName.length() > 0);
        boolean album = (albumName != null && albumName.length() > 0);
        boolean year = (trackYear != null && trackYear.length() > 0);
        if (artist || album || year) {
          trackTitle = trackTitle + " (";
          if (artist) {
            trackTitle += artistName;
            if (album) {
              trackTitle += ", " + albumName;
              if (year) {
                trackTitle += ", " + trackYear;
              }
            } else if (year) {
              trackTitle += ", " + trackYear;
            }
          } else if (album) {
            trackTitle += albumName;
            if (year) {
              trackTitle += ", " + trackYear;
            }
          } else if (year) {
            trackTitle += trackYear;
          }
          trackTitle += ")";
        }
        if (item.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += item.uri;
        }
        text = trackTitle;
      } else {
        String streamUri = item.uri;
        if (streamUri != null && streamUri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
    }
    return getString(resId);
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and telephony for ringtones. Each failure ends with its own toast; on success
   * SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String logMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, logMessage, Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(setRingtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String soundTypeName = getSoundTypeName(soundType);
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text) {
    // The view is looked up once and cached; a missing view makes the call do nothing.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Finds the seek bar again when onStop cleared it, so a Stopped broadcast can still zero it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Moves the local cursor first and takes the item from the adapter. Without an item or a bound
   * service it stops there, leaving only the cursor moved. Otherwise the service adopts this
   * playlist and receives a PLAY intent for the index.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
    }
    if (item == null || audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
    startService(intent);
    // Clearing titleView forces the next title update to look the view up again.
    titleView = null;
    // When not yet bound, the same PLAY intent is used to bind, and the connection callback
    // refreshes the UI; otherwise the refresh happens now.
    if (!serviceBound) {
      serviceStarting = true;
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * Records the request, then has three paths: with the storage permission it sets the sound at
   * once and clears the request. When Android advises a rationale, a yes/no dialog is shown first.
   * Otherwise the permission is requested with type as request code, and
   * onRequestPermissionsResult finishes the request.
   */
  private void requestStorageAndSet(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (writePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permArray = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat
                    .requestPermissions(Audio238031.this, permArray, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
      } else {
        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, permissions, type);
      }
    } else {
      switch (type) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks in a yes/no dialog before opening the system write-settings screen for this package with
   * request code 50. No or cancel drops the request, and onActivityResult continues it.
   */
  private void requestWriteSettingsAndSet(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    {
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.BelvoBex"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      };
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, clickListener, cancelListener);
    }
  }

  /**
   * Reads "listIndex" from the activity-private preferences, which are a different file from
   * getPrefs. The default is 0, the top of the list.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * The stored preference wins. loadRepeatMode already defaults to OFF when nothing is stored, so
   * the playlist and service fallbacks apply only when no preferences object is returned. A stored
   * name that matches no constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE"
   * key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else  if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * File holding the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the service and to the local playlist, updates the icon and stores the
   * mode with a synchronous commit. A toast appears only for non-empty text, which the menu path
   * never passes.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when there
   * is no local list or its order differs from the freshly shuffled local one. The mode is then
   * stored and the icon updated.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playlist2 = null;
    if (audioService != null) {
      playlist2 = audioService.getPlaylist();
    }
    if (playlist2 != null) {
      playlist2.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !playlist2.hasSameOrder(playlist)) {
          playlist2.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
   * playlist's playback state name and current index. The values are committed synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the button id; the cancel
   * listener covers back and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Null or empty messages are ignored; the shared Toast is created lazily with empty text and
   * then updated.
   */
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

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * A null URI is never new; otherwise new means different from lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * statusText is recorded even when the title view cannot be found, so later comparisons and
   * saved state still see the text.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * True only when the service is bound, a local playlist exists and the service's list is the
   * same one by isSameAs.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playback is reported and it is
   * this list that plays.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean play = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Before the menu exists, the request is remembered in refreshProgressPending and replayed by
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshProgressPending = false;
    } else{
      refreshProgressPending = true;
    }
  }

  /**
   * The pending flag is cleared even when there is no menu item, so a later menu creation does not
   * show a stale spinner.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshProgressPending = false;
  }

  /**
   * SHUFFLE only changes the tint to activeColor. Every other mode sets the plain shuffle drawable
   * with inactiveColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain one; both end tinted with
   * activeColor, while OFF and any other mode use inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      switch (repeatMode) {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Does nothing until the elapsed-time view has been found; otherwise it stops the blink and
   * leaves the view visible.
   */
  private void stopProgressBlink() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
  private void mergeWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service still holds the activity's current playlist object, the new list is
        // handed over without index repair. The merge is abandoned only when the service holds an
        // unrelated list.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own current index is trusted only when the new list's item there
          // equals the service's current item; otherwise the item is looked up in the new list,
          // first by identity and then by URI, and -1 means no match.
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list whenever the service had a
        // list, so row indicators match playback.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the scroll position. With both playlist and service present, an autoplay row or a pending
   * resume plays only when the service is stopped, or paused on another list.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
    if (newAdapter == null) {
      newAdapter = new PlaylistAdapter(this /* context */, this /* listener */,
          this /* contextMenuListener */, playlist, R.layout.audio_list_row_audio238031 /* rowLayoutResourceId */);
      recyclerView.setAdapter(newAdapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) newAdapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (autoPlayTrack >= 0) {
        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // autoPlayTrack is cleared even when playback was not started, so the request never
        // repeats.
        autoPlayTrack = -1;
      } else if (resumePending) {
        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
          playTrackAt(0);
        }
      } else {
        // Nothing pending: resumePending stays as it is.
        return;
      }
      resumePending = false;
    }
  }
  //endregion
}
