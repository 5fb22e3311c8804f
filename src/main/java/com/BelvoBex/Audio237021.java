/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService while a bound AudioCacheService tracks
 * downloads. The playlist is either built at once from resource arrays or obtained from the
 * Audio237021_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop undoes this, so audioService and the
 * receivers can be null when any callback runs. currentPlaylist and audioService are the state
 * that nearly every method reads. Item context menus set sounds behind a permission flow, share,
 * manage the cache and show track info.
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

import com.BelvoBex.Playlist.RepeatMode;
import com.BelvoBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshList passes it three times to PlaylistAdapter so that
 * row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio237021 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * The context-menu ids serve as menu group ids in onCreateItemContextMenu and as the
     * requestCode given to ActivityCompat.requestPermissions in trySetSound.
     * onRequestPermissionsResult and onContextItemSelected switch on them, so they must stay
     * distinct from each other and from the adapter's group ids 11 to 19, which are handled in the
     * default branch.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Dialog ids for the managed showDialog/removeDialog API. onCreateDialog builds the dialog for
     * each id and onPrepareDialog fills it in, or starts a background fetch, every time it is
     * shown.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * Shared across every instance of the activity; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Set when the audio service binds and cleared in onDestroy. Broadcasts, clicks and menu
     * actions can arrive before binding completes, so almost every method checks it for null.
     */
    private AudioService audioService;

    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless this activity's playlist is the one playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // A state change is sent with the state's enum name as a string; PlaybackState.valueOf
            // throws if that extra is missing or is not a constant name.
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the seek bar and time display to
                    // zero before the new track starts reporting its position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // only when it does not already read "no track", which keeps that message
                    // instead of replacing it with an empty string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads the duration and position through updatePlaybackUi, which
                    // also restarts the once-a-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time flash through blinkTimer; the other states
                    // call stopBlinking to end it and make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update list item icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the position directly, so the seek bar and time text
                // move without querying the service.
                if (seekBar != null) {
                    int audioPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormatter.format(audioPosition));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the "no track" string. A non-empty text is
                // replaced by an empty one when the service is stopped and the title does not
                // already read "no track", matching the Stopped branch above.
                String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                // No action for a track change.
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // An error text takes the title slot; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Null means not registered; onStart creates and registers it and onStop unregisters it and
     * sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the results of the SetRingtoneService started by setAsSound. Both recognised
     * actions are accepted without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action on success.
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                // No action on error.
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the Audio237021_PlaylistManager service. The loaded or expanded
     * playlist is not carried in the intent; it is read from the manager's static getLastPlaylist
     * slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Preserve existing playback state if the current playlist
                // and the loaded playlist are being played.
                boolean playing = audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(currentPlaylist));
                // Use global repeat mode and shuffle mode.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Get a copy of the loaded playlist.
                Playlist playlist = Audio237021_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    // The saved global shuffle and repeat modes replace whatever modes came with
                    // the loaded list, so the indicators and the playlist agree.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Lets the audio service keep its current track position when the loaded list
                    // is the one it is already playing.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with the global modes applied, through the manager's
                    // save action.
                    savePlaylist();
                    if (playing) {
                        // Start playing the newly loaded playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Same sequence as onServiceConnected: refresh the controls, then resume the
                    // flashing time display if this list is paused in the service.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we could not load the playlist from file,
                // (re-)expand the playlist.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Preserve existing playback state if the current playlist
                // and the loaded playlist are being played.
                boolean playing = audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(currentPlaylist));
                // Use global repeat mode and shuffle mode.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Get a copy of the loaded playlist.
                Playlist playlist = Audio237021_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        // Continue playing the newly expanded playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop UI progress indicator.
                stopRefreshAnimation();
            } else if ("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action once saved.
            } else if ("com.BelvoBex.Audio237021.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status needs a response: the refresh spinner started by
                // expandPlaylist is stopped. PlaylistStatus.valueOf throws on a name it does not
                // know.
                String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TrackInfoLoader trackInfoLoader;
    /**
     * The item whose track info is being fetched; it is non-null only between choosing "track
     * info" and the fetch ending or being cancelled. onSaveInstanceState stores it so that, after
     * recreation, onPrepareDialog for the restored progress dialog can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; it is captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. setTrackInfo fills them and they are saved with the instance
     * state, so a recreated dialog shows the same data without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a live stream's URI in isNewHtml; when they match, onPrepareDialog skips
     * the stream query and shows empty info. It is restored from saved state, and volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastHtml;

    /**
     * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate uses it to choose the playlist's load age.
     */
    boolean showingTrackInfo;

    /**
     * Fills the dialog fields from the item and optional stream metadata. The check is an identity
     * comparison with TrackInfo2.empty(). With item title "Radio" and song title "Live", the title
     * becomes "Radio", two line separators, then "Live". The stream text lists online/offline
     * status, then current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always set to empty strings here, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                 audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() :
                                 audioItem.title;
            shoutcast = new StringBuilder()
                .append(getString(trackInfo.status != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                                  Integer.valueOf(trackInfo.currentListeners),
                                  Integer.valueOf(trackInfo.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes. Clearing the task and item first means a later save no longer
     * records a pending fetch. The dialog swap is posted to handler, which was created on the
     * thread that built the activity, so the callback may run on any thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for a string equal to lastHtml; any other string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * View references looked up lazily; onStop clears titleView and seekBar, so later calls look
     * them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation and compared with the "no track" string to decide whether a broadcast may
     * overwrite the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. onServiceConnected can replace it with the service's own instance,
     * after which shuffling or moving the current index affects both sides.
     */
    private Playlist currentPlaylist;

    /**
     * The refresh menu item; it stays null when the menu has not been created or the item was
     * removed, and start/stopRefreshAnimation check for that.
     */
    private MenuItem refreshItem;

    /**
     * Set when the spinner is requested before the menu exists; onCreateOptionsMenu reads it and
     * starts the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 until onCreate asks LabelFormatter for the default label; share texts use it as the
     * fallback wording.
     */
    int appLabelId = -1;

    /**
     * Capability flags checked both when the context menu is built and when an item is chosen; all
     * start true.
     */
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    private boolean showShareOption = true;

    /**
     * Applies the mode to the screen's list and to the service's list, which may be separate
     * objects. A new local shuffle is followed by a service shuffle only when hasSameOrder reports
     * the orders differ, so a shared instance is not shuffled twice. The mode is then stored under
     * PLAYLIST_MODE with a synchronous commit. The options menu passes a null message, so only the
     * indicator button shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Set preference.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffle order for display and playback.
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceCurrentPlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist only if its order differs.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ?
                         !serviceCurrentPlaylist.hasSameOrder(currentPlaylist) :
                         true)) {
                serviceCurrentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE is tinted with primaryColor and every other mode with secondaryColor, so the colour
     * alone shows whether shuffle is on; the SHUFFLE branch keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color = secondaryColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service first, then to the local list, then stores it under
     * REPEAT_MODE, so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * primaryColor and OFF with secondaryColor by the final setColorFilter.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int color = secondaryColor;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The chosen sound type and list position remembered while a permission dialog or the system
     * settings screen is open; -1 in both means nothing is pending. Every path that ends the
     * request resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Needs storage write permission before setting a sound. Without it, the method either
     * explains the request in a yes/no dialog or requests the permission directly, passing the
     * context-menu type as the request code, and returns; onRequestPermissionsResult completes the
     * action. With permission, type 2 for example maps to RingtoneManager.TYPE_NOTIFICATION and
     * setAsSound runs at once.
     */
    private void trySetSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio237021.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingType);
                                  break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingType = -1;
                                  pendingIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingType = -1;
                          pendingIndex = -1;
                      }
                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
            return;
        }
        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingIndex = - 1;
    }

    /**
     * The intent only names the JSON file, so the playlist itself is handed over through the
     * manager's static slot before the service starts; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237021.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio237021_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
                        "Audio237021_playlist.json");
        Audio237021_PlaylistManager.setLastPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file, passing an age limit in milliseconds: onCreate
     * passes a day or 0, onRestart a day. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio237021.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio237021_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
                        "Audio237021_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * with only an album "B" it gives "Song (B)"; with no details it stays "Song". A remote item
     * adds a space and its URI. An item without a title uses its URI alone, and the result is
     * always wrapped in the listening_to string.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder trackDescriptionBuilder = new StringBuilder();
                    trackDescriptionBuilder.append(title).append(" (");
                    if (hasArtist) {
                        trackDescriptionBuilder.append(artist);
                        if (hasAlbum) {
                            trackDescriptionBuilder.append(", ")
                                                   .append(album);
                        }
                        if (hasYear) {
                            trackDescriptionBuilder.append(", ")
                                                   .append(year);
                        }
                    } else if (hasAlbum) {
                        trackDescriptionBuilder.append(album);
                        if (hasYear) {
                            trackDescriptionBuilder.append(", ")
                                                   .append(year);
                        }
                    } else if (hasYear) {
                        trackDescriptionBuilder.append(year);
                    }
                    trackDescriptionBuilder.append(")");
                    title = trackDescriptionBuilder.toString();
                }
                trackDescription = audioItem.isRemote() ?
                                       (title.length() > 0 ? title + " " : title) + audioItem.uri :
                                       title;
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Yields "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id; dismissing the
     * dialog runs the cancel listener instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(title)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Starting tints; applyThemeColor replaces both from the toolbar theme or the palette swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True while the cache service is bound; it guards unbindService in onStop and the bind in
     * onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The binder is a ServiceBinder holding a reference to the service; get() can return null,
     * which is why the code that follows checks audioService again.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty equivalent list, the
            // activity adopts that instance and points the adapter at it so both share one state.
            // If the service has no list or an empty one, it receives ours without autoplay. A
            // different non-empty list is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(serviceCurrentPlaylist)) {
                        // Use the playlist instance held by the audio service.
                        currentPlaylist = serviceCurrentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                } else {
                    // Audio Service does not have a current playlist yet.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launching intent takes priority over playing the
                // first track; both requests are cleared here so they run once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connecting, the cache service is told which cache file is current and to load and merge
     * this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio237021_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops the track info loader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Replaced in onStart with the user's stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playFirstTrack;
    /**
     * Each tick of blinkTimer shows or hides the current time view and flips this flag, producing
     * the flashing time of a paused track.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                                                  View.VISIBLE :
                                                  View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once, then reposts itself 1000 ms later only while the service
     * reports playing, so it ends by itself on pause or stop. A position of -1 means nothing is
     * playing; the seek bar clamps the -1 to its minimum and the time reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int audioPosition = audioService.getPosition();
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormatter.format(audioPosition));
                } else {
                    // No playback.
                    seekBar.setProgress(audioPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * One Toast instance is reused, so quick repeated toggles replace its text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True when the track arrays call for the playlist manager service, which loads, expands and
     * saves the list; false when onCreate builds the list directly.
     */
    private boolean playlistExpandable;

    /**
     * Position from the launching intent's AutoPlayTrack extra, -1 when absent; refreshList or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflates the controls stub, wires the buttons, restores saved state, and then either
     * requests the playlist from the manager or builds it in place, before applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237021_activity_title);

        // The stub receives the controls layout at run time; NO_ID keeps the stub's own id on the
        // inflated view, and the stub is hidden if nothing was inflated.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View music_controls = musicStub.inflate();
            if (music_controls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Playlist shuffle indicator.
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Playlist repeat indicator.
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumed present: later calls use recyclerView without a null check. Fixed size lets the
        // list skip re-measuring when its contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = LabelFormatter.getDefaultLabelId(this);
        }

        // True when the info dialog was open or a fetch was still pending at save time; it keeps
        // the playlist load from accepting a cached file.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle puts the previous text back before any
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The AutoPlayTrack extra selects a track to start once the list and service are ready.
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is not already busy, an expandable list is requested asynchronously
        // through loadPlaylist and shown when PlaylistManagerReceiver gets the result. A fixed
        // list is built here from the files, titles, descriptions and types arrays and displayed
        // at once.
        if (!Audio237021_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237021_track_types, R.array.Audio237021_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio237021/playlist_19";
                Playlist.PlaylistExpander trackExpander =
                    playlistExpander.fromResources(this,
                                               R.array.Audio237021_track_files,
                                               R.array.Audio237021_track_titles,
                                               R.array.Audio237021_track_descriptions,
                                               R.array.Audio237021_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is still working for an earlier instance; the flags are recomputed only
            // on a fresh start, since otherwise they came from the bundle, and the spinner is
            // shown if expansion is under way.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio237021_track_types, R.array.Audio237021_track_files);
            }
            if (Audio237021_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is recorded when the activity is created.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to derive the colours from the toolbar theme, since no palette
        // swatch is available yet.
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrantColor of -1 means the palette found none, and the control bar keeps its background;
     * the primary swatch is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primarySwatch) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primarySwatch);
    }

    /**
     * With -1, the text colour of the toolbar theme becomes primaryColor; if the theme attribute
     * is 0, primaryColor keeps its value. secondaryColor starts equal to primaryColor and is then
     * derived from it as an icon colour. Play, pause, previous, next and the time and title texts
     * take primaryColor; the shuffle and repeat indicators take secondaryColor until their update
     * methods retint them by mode.
     */
    private void applyThemeColor(int primarySwatch) {
        if (primarySwatch == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primarySwatch =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = primarySwatch;
            }
        } else {
            primaryColor = primarySwatch;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor =
                ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_shuffle =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared helper, which checks the "material" setting for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers, and draws the controls. Until the audio service connects, updatePlaybackUi shows
     * the idle "no track" state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop sets them back to null, so every start
        // registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.BelvoBex.Audio237021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.BelvoBex.Audio237021.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the list's scroll position so restoreListIndex can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system settings screen. If the
     * permission is now granted and a choice is pending, trySetSound runs again and may still ask
     * for storage permission; otherwise the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    trySetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The share action is always shown in the bar when allowed. The refresh item stays only for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the radio item matching the saved modes; every shuffle mode other than SEQUENTIAL
     * ticks "on", and any repeat mode outside ONE_TRACK and ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                                 R.id.shuffle_mode_off :
                                 R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super also sees the item; the shuffle cases leave it false, so super
     * is called for them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop is sent to the service as a start command with its stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            } break;

            // The repeat options only act, and only count as handled, when a playlist exists.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            // Records the scroll position, then re-expands the list through the manager with the
            // refresh spinner running.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            // The share text prefers the service's now-playing text, ignoring the "no track"
            // string, plus the URI of a remote item. Without a service track it describes the
            // list's current item, and if the text is still empty it names the app label.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackDescription = getTrackDescription(currentPlaylist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, LabelFormatter.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
            } break;
        }

        return handled ||
               super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable list unless a save is already running, stops the cache sync, unbinds
     * both services, unregisters the receivers and drops view references so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio237021_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * The manager's last recorded status decides what happens on return: EXPANDED expands again,
     * SAVED reloads the file with a one-day limit, anything else does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus =
                Audio237021_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running info fetch so its callback does not show a dialog after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the value from
     * the last save or restore is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResId);
    }

    /**
     * Checks in order: external storage mounted, a valid item, not a live stream, and a
     * phone-capable device for ringtones. Each failure shows a toast and stops. Otherwise the
     * item, the playlist's asset folder and the type go to SetRingtoneService, whose result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        // Check for external storage.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(index)) {
                audioItem = currentPlaylist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Do not try to set live stream as sound.
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getSoundTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A named preferences file shared by every audio screen holds the shuffle and repeat modes;
     * the list position uses getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to OFF when nothing was stored. getSavedRepeatMode
     * returns null only when getPrefs does, and only then are the playlist, the service and
     * finally OFF consulted.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, defaulting to SEQUENTIAL, then the playlist,
     * the service and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * RepeatMode.valueOf throws if the stored text is not a constant name.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode result = prefs != null ?
                                  RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                                     RepeatMode.OFF.name())) :
                                  null;
        return result;
    }

    /**
     * ShuffleMode.valueOf throws if the stored text is not a constant name.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode result = prefs != null ?
                                 ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                     ShuffleMode.SEQUENTIAL.name())) :
                                 null;
        return result;
    }

    /**
     * Scrolls to the stored first visible row, or the top when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 means no row is fully visible, as with an empty list, and is stored as 0. The playlist's
     * playback state name and current index are written with the position in one commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that a retained instance is being handed over for a configuration change before
     * deferring to super.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onCreateItemContextMenu uses the row position as the item id and the action as the group id,
     * so id picks the track and the group picks what to do. An id of -1 is not a row and goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog; onPrepareDialog then starts the
            // matching fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // With write-settings permission the sound is set through trySetSound; otherwise
            // requestWriteSettings first sends the user to the system settings screen.
            case CONTEXT_MENU_RINGTONE:
                if (canRingtone) {
                    if (canWriteSettings()) {
                        trySetSound(CONTEXT_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (canNotification) {
                    if (canWriteSettings()) {
                        trySetSound(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (canAlarm) {
                    if (canWriteSettings()) {
                        trySetSound(CONTEXT_MENU_ALARM_SOUND, id);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, id);
                    }
                }
                break;

            // Shares the same text built by getTrackDescription, or toasts when the playlist or
            // item is missing.
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            String trackDescription = getTrackDescription(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, LabelFormatter.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

            default:
                // Item actions added by the playlist adapter.
                switch (item.getGroupId()) {
                    // Downloads the track and then plays it. A pending PLAY intent for the audio
                    // service carries the track index, playlist id, manager action prefix, title
                    // and a nested pending intent that reloads the playlist file. It is handed to
                    // the bound cache service, or sent with a DOWNLOAD intent when the cache
                    // service is not bound. Fresh request codes from IdGenerator keep these
                    // PendingIntents from matching earlier ones.
                    case 11:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int audioRequestCode = IdGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent autoIntent = new Intent("com.BelvoBex.audio.action.PLAY",
                                                               null,
                                                               this,
                                                               AudioService.class);
                                autoIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
                                autoIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    autoIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio237021_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                                }
                                Intent loadIntent =
                                    Audio237021_PlaylistManager.createLoadIntent(this,
                                                                                 "Audio237021_playlist.json");
                                autoIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                                             IdGenerator.next(),
                                                                             loadIntent,
                                                                             0));
                                PendingIntent autoIntentPending =
                                    PendingIntent.getService(this,
                                                             audioRequestCode,
                                                             autoIntent,
                                                             0);
                                if (autoIntentPending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                                        false,
                                                                        true,
                                                                        autoIntentPending);
                                    } else {
                                        Intent downloadAndStartIntent =
                                            new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                        downloadAndStartIntent.putExtra("com.BelvoBex.extra.FROM_URI",
                                                                            audioItem.uri);
                                        downloadAndStartIntent.putExtra("com.BelvoBex.extra.AUTOPLAY",
                                                                            true);
                                        downloadAndStartIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT",
                                                                            autoIntentPending);
                                        startService(downloadAndStartIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads without playing, through the bound cache service or a DOWNLOAD
                    // intent with autoplay off; live streams and non-cacheable items are skipped.
                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent =
                                        new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI",
                                                                audioItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY",
                                                                false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (currentPlaylist != null) {
                            if (audioCacheService != null) {
                                AudioItem audioItem =
                                    currentPlaylist.getItem(id);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service or, when unbound, through
                    // a DELETE intent.
                    case 19:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                } else {
                                    Intent deleteIntent =
                                        new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                                    deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI",
                                                              audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pauses only when the row is the current track of the list the service is
                    // playing, so a pause on another row does nothing.
                    case 16:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Stops under the same condition as pause.
                    case 17:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // For the current track of the playing list it seeks to the start and resets
                    // the cached size to 0; for any other row it only resets the size, and then
                    // only when the cache service is bound. The rows are redrawn if anything
                    // changed.
                    case 18:
                        if (audioService != null && currentPlaylist != null) {
                            boolean changed = false;
                            if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(currentPlaylist.getItemUri(id), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getItemUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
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
                break;
        }
        // Every branch that reaches here has consumed the item, whether or not it found an item to
        // act on.
        return true;
    }

    /**
     * Builds managed dialogs. The info view is kept in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dismiss routes clear the flag, so recreation does not reopen
                            // the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // An indeterminate wait dialog. Cancelling it cancels the fetch and removes the
            // dialog, so the next showDialog builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Runs each time a managed dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling at once would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Each showing of the wait dialog starts a fetch for trackInfoItem. With no item,
                // the posted handler task is queued and no fetch starts.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Audio237021$19(this));
                    }
                    return;
                }
                // A live stream whose URI differs from lastHtml is queried with StreamInfoTask2; a
                // matching URI goes straight to an empty info dialog.
                if (audioItem.type.isLiveStream()) {
                    // Skip the status page of a stream that failed before.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask2.Listener streamCallback = new Audio237021$16(this, audioItem);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoCallback callback = new Audio237021$17(this, audioItem);
                // Asset items are read from the APK's assets. The path joins the folder and the
                // item URI, so folder "Audio237021/playlist_19" and URI "a.mp3" give
                // "Audio237021/playlist_19/a.mp3"; an empty folder uses the URI alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String audioUri = audioItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio237021/playlist_19";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioUri : audioUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fall back to the item's own details.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is queried by URI with StreamInfoTask, whose callback is the
                // same one the asset task uses.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                break;
        }
    }

    /**
     * Menu.NONE is 0, so each entry's group id equals its context-menu constant and its item id is
     * the row position; onContextItemSelected decodes the pair. The ringtone entry is offered only
     * on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            int groupId = Menu.NONE;
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                groupId = Menu.NONE + CONTEXT_MENU_TRACK_INFO;
                menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canRingtone && isCellular()) {
                groupId = Menu.NONE + CONTEXT_MENU_RINGTONE;
                menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canNotification) {
                groupId = Menu.NONE + CONTEXT_MENU_NOTIFICATION_SOUND;
                menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canAlarm) {
                groupId = Menu.NONE + CONTEXT_MENU_ALARM_SOUND;
                menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                groupId = Menu.NONE + CONTEXT_MENU_SHARE;
                menu.add(groupId,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device with no telephony manager counts as cellular; only a reported phone type of NONE
     * returns false.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellular =
             telephonyManager == null ||
                 telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellular;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers the request and asks the user to open the system screen for granting
     * write-settings access; a yes starts it with request code 50, which onActivityResult checks,
     * and a no or dismissal clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.BelvoBex"));
                          startActivityForResult(intent, 50);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingType = -1;
                          pendingIndex = - 1;
                          break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingIndex = -1;
              }
          });
    }

    /**
     * The request code is the context-menu type trySetSound passed, so each case sets the matching
     * sound type for the remembered row when the first result is granted. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case(CONTEXT_MENU_RINGTONE): {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case(CONTEXT_MENU_NOTIFICATION_SOUND): {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case(CONTEXT_MENU_ALARM_SOUND): {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the screen's list to the service and plays its current index, or 0 with no list.
     * Previous and next are sent to the service only while it plays this list; otherwise they move
     * the local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                                    currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                                    getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                                       getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                                             getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sameness comes from Playlist.isSameAs, so an equivalent list counts even when it is a
     * separate object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               currentPlaylist != null &&
               currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the track
    // position of the service's playlist when it is the same list.
    private void syncServicePlaylist(Playlist playlist) {
        // A service list for a different playlist is left alone and the new list is not handed
        // over. For an equivalent list held in a separate object, the track index is carried over:
        // the service's index if it still points at the same item, else the position of the
        // service's item in the new list by identity and then by URI. For example, if the service
        // is on index 3 but that item now sits at 5, the new list's current index becomes 5. The
        // service's playback state is copied too.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !playlist.isValidIndex(index) ||
                            !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * If the menu item exists its action view is expanded now; otherwise the request is deferred
     * through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Two states. Without a service, or while the service plays another list, the seek bar is
     * disabled and everything shows zero and "no track". Otherwise the maximum, position and total
     * time come from the service, a duration of -1 reads "0:00", and the updater is scheduled
     * while playing. The title is replaced only when nothing is displayed or it reads "no track",
     * so error texts remain.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        timeText = TimeFormatter.format(trackPosition);
                    } else {
                        // No playback.
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int totalTime = audioService.getDuration();
                    timeText = "0:00";
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No audio player.
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Drags seek the service only while it
                // plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Moves the local cursor first so the adapter and the service agree on the index. Positions
     * for which the adapter returns no item stop here. The service then gets the list and a PLAY
     * command for that index. If the service is not bound, binding with the same intent lets
     * onServiceConnected redraw the controls.
     */
    private void playTrack(int currentTrack) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(currentTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(currentTrack) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", currentTrack);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                // updatePlaybackUi will be called from audio service connection.
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. "Playing" only counts when the service is on this
     * list, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing &&
                                isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the current time view has been looked up, since there is then nothing to
     * make visible again.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts a playlist built with the activity's folder, modes and owner class into the manager's
     * static slot, then asks the manager to expand from the four resource arrays and save to the
     * JSON file afterwards. Completion arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.BelvoBex.Audio237021.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio237021_PlaylistManager.class);
        Playlist.PlaylistExpander playlistFactory =
            new Playlist.PlaylistExpander(this);
        playlistFactory.folder = "Audio237021/playlist_19";
        playlistFactory.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistFactory.shuffleMode = getShuffleMode();
        playlistFactory.repeatMode = getRepeatMode();
        playlistFactory.ownerClassName = getClass().getName();
        Playlist playlist = playlistFactory.build();
        Audio237021_PlaylistManager.setLastPlaylist(playlist);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio237021_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio237021_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio237021_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio237021_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
                        "Audio237021_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. Autoplay runs only when the service is stopped, or paused on a different list; a
     * service paused on this list stays paused. Both autoplay requests are consumed whether or not
     * playback started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            currentPlaylist,
                                                            R.layout.audio_list_row_audio237021));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if (currentPlaylist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean differentPlaylist =
                !currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && differentPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (playFirstTrack) {
                boolean differentPlaylist = !currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && differentPlaylist) {
                    playTrack(0);
                }
            }
        }
        playFirstTrack = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237021_activity_title);
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player state. It reads
     * the activity's fields from the background thread, so its activity field must be set before
     * execute. The Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237021 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // storageReadable follows the cache-enabled setting and storageWritable the
                // auto-download setting.
                boolean storageReadable = CachePrefs.isCacheEnabled();
                boolean storageWritable = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, the current item is compared against
                    // AudioItem.empty() instead of the service's item.
                    boolean playingThisPlaylist =
                        activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                                                activity.audioService.getCurrentItem() :
                                                AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    // The loop checks isCancelled on every pass, so the cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record without the flag gains it
                                // if the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED records are downloaded when auto-download is on, unless
                                // the item is a live stream or not cacheable. PLAYING or STREAMING
                                // records that are not the service's current item become STOPPED.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                                status == CacheItem.CacheState.STREAMING) &&
                                               (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: flags are cleared
                    // for missing files, and DOWNLOADED records are flagged or reset to NONE.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
