/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar) and passes user actions to a bound AudioService through intents and direct calls. The
 * playlist is built at once from resource arrays, or it is loaded, expanded and saved in the
 * background by Audio237000_PlaylistManager, whose broadcasts return the result through its
 * getCurrentPlaylist(). The audio and cache services are bound in onStart and unbound in onStop.
 * The audio connection callback reconciles this activity's playlist with the service's and starts
 * any queued auto-play. Local broadcasts from the service update the controls only while it plays
 * this activity's playlist. Context menu entries set a track as ringtone, notification or alarm
 * sound after settings and storage permission checks, share a "listening to" text, manage cached
 * downloads, or open a track info dialog that background tasks fill.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar buttons, which onCreate wires up. It is also
 * passed as both the item click listener and the context menu listener when refreshList creates
 * the PlaylistAdapter, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio237000 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper shared by every instance of this activity; in this class only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted behind
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing.
     * updateSeekAndControls and the broadcast receiver compare it with the no_track string to
     * decide whether the title may be overwritten; it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set by the service connection callback and cleared in onDestroy; it stays null until the
     * first bind completes, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync cannot outlive the started state.
     */
    private Audio237000.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. showTrackInfo resets it to 0 for new info,
     * onSaveInstanceState captures it, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track info texts filled by fillTrackInfo and shown by onPrepareDialog; they are saved in the
     * instance state so a recreated activity can redraw an open info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable; finding it on restore marks the creation as a restart, which makes onCreate
     * request the saved playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Stream URL compared by isNewBadUrl; when a live stream's URL equals it, onPrepareDialog
     * skips the metadata lookup and shows empty info. Declared volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays need the playlist manager. It decides whether onCreate loads or
     * builds the playlist, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both a playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view shows progress; null before the menu exists or
     * when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show progress that arrived before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its buttons and cancel listener clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    /**
     * Views below are looked up lazily and cached. onStop clears seekBar and trackTitleView, so
     * the next update finds them again from the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to LabelFormatter.getLabel to build the share text when no track text is available;
     * nothing in this class changes it.
     */
    int refreshDelayFlag = -1;

    /**
     * -1 means nothing is pending. Otherwise these hold the context menu action (1 ringtone, 2
     * notification, 3 alarm) and the playlist index while the user passes through the settings
     * screen or permission dialogs, so the result callbacks can finish the job.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting tints for the controls; applyToolbarColors, which onCreate calls, overwrites both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound reflects a live connection; bindRequested stops onStart from binding again
     * while a bind is already under way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that decide which context menu entries appear and are honoured in
     * onContextItemSelected; shareAsAction decides whether the share item is pinned to the toolbar
     * or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Toggled on each blinker tick to alternate the current time between visible and invisible
     * while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread;
     * showTrackInfo and the info error path rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed once, by whichever of onServiceConnected or refreshList first has both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the AudioService once onStart or playTrackAt binds it, then makes the service and
     * this activity agree on the playlist and runs any queued auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder;

            binder = (ServiceBinder)iBinder;
            // The binder hands over the service through a reference; the result is null-checked
            // below before it is used.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and play/pause state as soon as the service is
            // known.
            updateSeekAndControls();

            // If the service was already paused on this playlist, the current time starts blinking
            // again to show the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist;

                    servicePlaylist = audioService.getPlaylist();
                    // An idle service gets this playlist without starting playback. When the
                    // service already holds a playlist with the same content, its instance is
                    // adopted so the current index and playback state shown in the list come from
                    // the service. A different playlist is left alone so another screen's playback
                    // keeps going.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter;

                        playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A specific requested track wins over the generic first-track auto-play; both
                    // markers are cleared so each request runs only once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn now that the service can also supply the shuffle and
            // repeat modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it records the cache service, points it at "audio_cache.dat" and starts
     * merging this activity's own cache file into it; the order sets the target file before the
     * merge begins.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio237000_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped along with the cache service connection.
            infoLoader = null;
        }
    };

    /**
     * Applies a ringtone, notification or alarm sound (requestCode 1, 2 or 3) for the item at
     * itemIndex once storage write permission is granted. The pending fields are written first so
     * the dialog callbacks and onRequestPermissionsResult can finish the job. With permission, the
     * sound is set at once and the pending state is cleared. Without it, a rationale dialog or a
     * direct system request follows, and the system result reaches onRequestPermissionsResult with
     * the same request code.
     */
    private void setRingtoneOrSound(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending one, which equals
                                    // requestCode, so onRequestPermissionsResult maps it back to
                                    // the same sound type.
                                    ActivityCompat.requestPermissions(Audio237000.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing clears the pending request so a
                                    // later permission or settings result cannot act on it.
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The system dialog answers through onRequestPermissionsResult, which reads
                // pendingItemIndex to know which track to use.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
                return;
            }
        } else {
            // Maps the menu group codes to RingtoneManager types; any other code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge the max age of the saved playlist (in milliseconds)
     */
    private void refreshPlaylistAfter(long maxAge) {
        // Sends a LOAD request to the playlist manager service for this activity's saved JSON
        // playlist. onCreate passes 0 when restoring an open info dialog or a restart, and one day
        // otherwise. The outcome comes back as a broadcast to PlaylistManagerReceiver, where a
        // not-loaded reply starts expandPlaylist.
        Intent intent;

        intent = new Intent("com.BelvoBex.Audio237000.PlaylistManager.action.LOAD", null, this,
                Audio237000_PlaylistManager.class);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237000_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Produces the texts shown by the info dialog: the title, plus a block of stream status
        // lines when metadata is present.
        String shoutcast;

        // The check compares references with TrackInfo2.empty(), the value passed when a lookup is
        // skipped; in that case, or with null, only the item title and description are shown. With
        // metadata, a song title is added under the item title after a blank line, for example
        // "Radio One", a blank line, then "Song A".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle()
                    : item.title;

            // A non-zero status reads as online; the lines that follow show current/unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on each fill so an earlier track's values do not
        // linger; onPrepareDialog hides any row whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show pop-up dialog box with track info.
     * @param item the selected item
     * @param trackInfo the corresponding stream metadata
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Called with the results of an info lookup. The pending task and item are cleared first
        // so cancelling the progress dialog no longer cancels a finished task. The dialog work is
        // posted to the main thread handler: the progress dialog (3) is removed, the fields are
        // filled, and showing dialog 2 makes onPrepareDialog copy them into the views.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current icon and uses the active colour, while
     * SEQUENTIAL and any other mode reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle;

        shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode on the playlists and save it as the user's preference.
     *
     * @param mode the desired shuffle mode
     * @param message optional message to show in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both this activity's playlist and the service's, redraws the
        // indicator, saves the mode under "PLAYLIST_MODE" and optionally shows a toast.
        Playlist playlist;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }

        // When both references point at the same playlist (as after onServiceConnected adopts the
        // service's instance), it has just been shuffled and hasSameOrder is true, so it is not
        // shuffled twice. A separate service playlist whose order differs is shuffled on its own.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        {
            SharedPreferences appPrefs;
            SharedPreferences.Editor prefsEditor;

            appPrefs = getPrefs();
            if (appPrefs != null) {
                prefsEditor = appPrefs.edit();
                if (prefsEditor != null) {
                    // commit writes synchronously, so getShuffleMode sees the new value right
                    // away.
                    prefsEditor.putString("PLAYLIST_MODE", mode.name());
                    prefsEditor.commit();
                }
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour; OFF and any other value show the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat;

        repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode on the service and playlist and save it as the user's preference.
     *
     * @param mode the desired repeat mode
     * @param message optional message to show in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushes the mode to the service and the activity's playlist, redraws the indicator and
        // stores the mode under "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        {
            SharedPreferences appPrefs;
            SharedPreferences.Editor prefsEditor;

            appPrefs = getPrefs();
            if (appPrefs != null) {
                prefsEditor = appPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putString("REPEAT_MODE", mode.name());
                    prefsEditor.commit();
                }
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers switch on the button constant;
        // the cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play and pause button states
     *
     * @param playing <code>true</code> if the player is playing
     *                <code>false</code> if the player is paused
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays and the playlist it plays is this
        // activity's; otherwise play shows. Exactly one of the two is visible, and each view is
        // found on first use.
        boolean pauseVisible;

        pauseVisible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the generated "Listening to " status update.
     * @param item the item to describe
     * @return the formatted listening status message
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for an item. A title with details becomes, for example, "Song
        // (Album, Band)"; with only an artist it is "Song (Band)"; with no details it is just
        // "Song". Remote items have their URI appended after a space. With no title, the URI alone
        // is used. The result is wrapped in the listening_to format string.
        String status;

        status = "";
        if (item != null) {
            boolean displayAlbum;
            boolean displayTrack;
            boolean displayYear;
            String album;
            String track;
            String name;
            String year;

            name = item.title;
            if (name != null && name.length() > 0) {
                album = item.album;
                track = item.artist;
                year = item.year;

                displayAlbum = album != null && album.length() > 0;
                displayTrack = track != null && track.length() > 0;
                displayYear = year != null && year.length() > 0;

                status = name;
                if (displayAlbum || displayTrack || displayYear) {
                    status = name + " (";

                    if (displayAlbum) {
                        status += album;
                        if (displayTrack) {
                            status += ", " + track;
                        }

                        if (displayYear) {
                            status += ", " + year;
                        }
                    } else if (displayTrack) {
                        status += track;
                        if (displayYear) {
                            status += ", " + year;
                        }
                    } else if (displayYear) {
                        status += year;
                    }

                    status += ")";
                }

                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }

                    status += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    status = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and the
     * toast is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and paints the controls. A textColor of -1 means none
     * was supplied, so the toolbar theme's text colour is used when that style exists. The
     * inactive colour starts equal to the active one and is replaced by the theme's icon colour
     * for that active colour. Play, pause, prev, next, title and both times get the active tint;
     * the shuffle and repeat indicators get the inactive tint until their own update methods
     * repaint them.
     */
    private void applyToolbarColors(int textColor) {
        ImageView imageView;
        TextView textView;

        if (textColor == -1) {
            int styleId;

            styleId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        {
            int styleId;

            styleId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (styleId != 0) {
                inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this,
                        styleId),
                        activeColor);
            }
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream and, for ringtones, that the device can make calls. It
     * then starts SetRingtoneService with the item, its folder and the type. Each failed check
     * shows a long toast naming the sound type or the reason.
     */
    private void setRingtoneForItem(int index, int type) {
        AudioItem item;

        if (isStorageMounted()) {
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Devices without telephony cannot take a ringtone, but notification and alarm
                // sounds are still allowed.
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                // onStart subscribes SetRingtoneReceiver to.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up only once and then cached until onStop.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to trackIndex, hands the playlist to the service and asks it to
     * play that index through a start intent. Nothing is sent when the adapter has no item there
     * or the service is not connected yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);

            // Dropping the cached title view makes updateSeekAndControls rewrite the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If the connection was lost, the service is bound again with the same intent, and
            // onServiceConnected refreshes the controls once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns the localised name of a sound type for error toasts; any value other than the three
     * RingtoneManager types throws, and every caller in this class passes one of those three.
     */
    private String getSoundTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    private void setTrackTitleText(String text) {
        // statusText is recorded even when the view cannot be found, so later comparisons and the
        // saved state still match what should be shown.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to build the full playlist from the resource arrays and save
        // it afterwards. The expander seeds the manager's current playlist with the folder, the
        // source and the saved modes before the request goes out. Progress shows until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        Playlist.PlaylistExpander playlistExpander;
        Intent intent;

        intent = new Intent("com.BelvoBex.Audio237000.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237000_PlaylistManager.class);

        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio237000/playlist_37";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio237000_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237000_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237000_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237000_track_descriptions);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237000_track_types);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237000_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
        return;
    }

    /**
     * Refresh the tracks to reflect any changes made
     */
    private void refreshList() {
        // Installs or updates the adapter for the current playlist, scrolls back to the saved
        // position and then handles any queued auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // On first use the adapter is created with this activity as both its click and context
            // menu listener and with the row layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio237000));
        } else {
            PlaylistAdapter playlistAdapter;

            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            boolean playingCurrentPlaylist;

            // A requested track starts when the service is stopped, or when paused on another
            // playlist; while it plays, the request is dropped rather than interrupting.
            if (autoPlayTrack >= 0) {
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else {
                    if (audioService.isPaused()) {
                        if (!playingCurrentPlaylist) {
                            playTrackAt(autoPlayTrack);
                        }
                    }
                }

                // A requested track is consumed whether or not it started, so it is not retried on
                // the next refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!playingCurrentPlaylist) {
                            playTrackAt(0);
                        }
                    }
                }
            } else {
                // Nothing was queued, so the auto-play flag is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by any component that uses this file name; restoreListIndex and
        // saveListState use getPreferences instead, which are private to this activity.
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the user's saved repeat mode preference
     *
     * @return the saved repeat mode, or the playlist's or service's mode,
     * otherwise <code>RepeatMode.OFF</code>.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode supplies OFF as its default, so it returns null only when no
        // preferences object is available; only then does the mode fall back to the playlist's,
        // then the service's, then OFF.
        Playlist.RepeatMode mode;

        mode = readSavedRepeatMode();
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
     * Get the user's saved shuffle mode preference
     *
     * @return the saved shuffle mode, or the playlist's or service's mode,
     * otherwise <code>ShuffleMode.SEQUENTIAL</code>.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: the stored preference wins, and the playlist, service and
        // SEQUENTIAL fallbacks apply only when no preferences object is available.
        Playlist.ShuffleMode mode;

        mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences appPrefs;

        mode = null;
        appPrefs = getPrefs();
        if (appPrefs != null) {
            // valueOf requires a stored enum name; setRepeatMode writes only mode.name(), and a
            // missing key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences appPrefs;
        Playlist.ShuffleMode mode = null;

        appPrefs = getPrefs();
        if (appPrefs != null) {
            // The key differs from the method name: shuffle mode is stored as "PLAYLIST_MODE" by
            // setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scroll the list to the last position the user was at in the list
     */
    private void restoreListIndex() {
        // Reads the index stored by saveListState, 0 if none, and scrolls the list there without
        // animation.
        int listIndex;
        SharedPreferences appPrefs;

        appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list position and the playlist state.
     */
    private void saveListState() {
        // Stores the first fully visible row, along with the playlist's playback state name and
        // current index. When no row is fully visible, the layout manager returns -1, which is
        // stored as 0.
        int listIndex;
        SharedPreferences appPrefs;
        SharedPreferences.Editor prefsEditor;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                prefsEditor = appPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose playlist has the same content as this one; many
     * control updates and all service broadcasts depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist;

        playingCurrentPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return playingCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the settings permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private boolean isPhoneCapable() {
        // Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE marks the
        // device as unable to take calls.
        boolean phoneCapable;
        TelephonyManager telephonyManager;

        phoneCapable = true;
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
            phoneCapable = false;
        }

        return phoneCapable;
    }

    /**
     * Check if state of the external storage supports read/write access.
     *
     * @return <code>true</code> if state is <code>MEDIA_MOUNTED</code>.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display the progress indicator, or remember to do so once the menu exists.
     */
    private void showRefreshAction() {
        // With the menu already built, the refresh item's action view expands to show progress;
        // otherwise the request waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the progress indicator.
     */
    private void hideRefreshAction() {
        // The pending request is dropped too, so a menu created later does not show progress.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Update the seekbar and Play/Pause state based on the state of the player.
     */
    private void updateSeekAndControls() {
        // Syncs the seek bar, times, title and buttons with the service. The bar is enabled only
        // when the service plays this playlist. Position and duration come from the service, -1
        // showing as "0:00". A one-second progressUpdater loop starts while playing, and user
        // drags seek only when the service plays this playlist. Otherwise everything resets to
        // zero and "no track", blinking stops and the list redraws.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration;
                    String totalTimeString;
                    int currentPosition;
                    String currentTimeString;

                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was just dropped or still shows "no
                    // track", so error text or other messages are kept.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    currentPosition = audioService.getPosition();
                    // The service reports -1 when the position is unknown; the bar then rests at
                    // 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTimeText(totalTimeString);

                    // Starts the self-rescheduling progress loop; while paused or stopped no
                    // update is posted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user react; programmatic setProgress calls from the
                        // updater and broadcasts also reach here with fromUser false.
                        if (fromUser && audioService != null) {
                            // Only seek when the service plays this playlist; always update the time display.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTimeCurrentText();

                RecyclerView.Adapter adapter;

                // The list is redrawn so rows drop any playing or paused state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Store changes to the playlist so they can be preserved.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the SAVE request
        // is sent, since the intent carries only the file name.
        Intent intent;

        intent = new Intent("com.BelvoBex.Audio237000.PlaylistManager.action.SAVE", null, Audio237000.this,
                Audio237000_PlaylistManager.class);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237000_playlist.json");
        Audio237000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking and show the current time.
     */
    private void showTimeCurrentText() {
        // Stops the paused blink and leaves the current time visible; nothing happens until the
        // time view has been found.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewBadUrl(String url) {
        // A null URL counts as not new, so onPrepareDialog shows empty info for it instead of
        // starting a lookup.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound and the path it gives for a non-empty file
        // name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hand the playlist to the audio service, keeping the service's current track selected.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        // Gives newPlaylist to the service while keeping the service's current track selected. A
        // service playlist with different content makes the method return without changes.
        // Otherwise the index is kept if the same item is still there, or else found by item and
        // then by URI; for example, a service at index 4 playing X, with X at 2 in the new list,
        // sets the current index to 2. The service's playback state is copied before the
        // hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds this very playlist, no index search is needed;
                // only the state copy and the hand-over follow.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index;

                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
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

                // Copying the state lets the list show the right playing or paused marker for the
                // current row.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // With no service playlist, the new one is handed over directly.
            audioService.startIndex = 0;
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. It starts when playback pauses
     * on this playlist, and showTimeCurrentText stops it and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reads the service position, moves the bar and time text and posts itself again after 1000 ms
     * while the service plays. The chain ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String currentTimeString;
            int currentPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles user taps in the list of playlist items.
     *
     * @param position position of the list item in the playlist adapter
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a list item.
     *
     * @param contextMenu the menu to fill
     * @param position position of the list item in the playlist adapter
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Builds the row menu. The group id encodes the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id carries the row position, which
        // onContextItemSelected reads back. Each entry appears only when its feature switch is on;
        // the ringtone entry also needs a phone-capable device, and info needs an item at that
        // position.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity's localised title string.
        return getString(R.string.Audio237000_activity_title);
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
        // Class names listed in a string array resource, used by the base activity as possible
        // parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper for the "material" style.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If settings access is now granted and a request is pending, setRingtoneOrSound
        // resumes with its storage permission check; otherwise the pending request is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneOrSound(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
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
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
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
            // isPlayingCurrentPlaylist has already checked that audioService is not null here.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saving the mode and
            // announcing it in a toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Called when the Activity is first started and is used to initialize the
     * contents of the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control bar stub is inflated before its buttons are looked up, saved
        // state is restored before the playlist request decides its max age, and the auto-play
        // track is read from the intent before the playlist may be built and refreshList consumes
        // it. The playlist is then requested from the manager, or built at once from resources
        // when it needs no expansion.
        boolean isRestart;
        Intent intent;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237000_activity_title);

        {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls)
                // still finds it later for the swatch colour.
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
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

        {
            ImageButton iconButton;

            iconButton = (ImageButton) findViewById(R.id.prev);
            if (iconButton != null) {
                iconButton.setOnClickListener(this);
            }

            iconButton = (ImageButton) findViewById(R.id.next);
            if (iconButton != null) {
                iconButton.setOnClickListener(this);
            }

            iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (iconButton != null) {
                iconButton.setOnClickListener(this);
            }

            iconButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (iconButton != null) {
                iconButton.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        isRestart = false;
        if (savedInstanceState != null) {
            // Keys mirror those written in onSaveInstanceState; a pending info item marks the
            // recreation as a restart.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isRestart = pendingTrackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        // onCreate itself queues no first-track auto-play; only the intent's track index can start
        // playback.
        autoPlayPending = false;

        // While the manager is already loading, no new request is sent. On a fresh start the
        // expandable flags are recomputed, progress shows if an expansion is running, and the
        // pending broadcast will deliver the playlist.
        if (!Audio237000_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237000_track_types,
                    R.array.Audio237000_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Restoring an open info dialog or a pending lookup asks for the saved playlist
                // with a zero max age instead of one day.
                refreshPlaylistAfter(showingTrackInfo || isRestart ?
                        0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander playlistExpander;

                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio237000/playlist_37";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio237000_track_files,
                        R.array.Audio237000_track_titles, R.array.Audio237000_track_descriptions,
                        R.array.Audio237000_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();

                // Non-expandable playlists are built synchronously and shown at once.
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237000_track_types,
                        R.array.Audio237000_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio237000_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        {
            Display display;

            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // -1 tells applyToolbarColors to take the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    // Called right before the menu is shown, every time it is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeShuffle;
        MenuItem item;

        modeShuffle = menu.findItem(R.id.shuffle_mode);
        if (modeShuffle != null) {
            SubMenu shuffleModes;

            shuffleModes = modeShuffle.getSubMenu();
            if (shuffleModes != null) {
                int id;

                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleModes.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeShuffle = menu.findItem(R.id.repeat_mode);
        if (modeShuffle != null) {
            SubMenu repeatModes;

            repeatModes = modeShuffle.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeatMode;
                int id;

                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = repeatModes.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Records the pending action and asks whether to open the system screen where the user can
        // let this package modify settings. The screen returns with request code 50, which
        // onActivityResult uses to resume; declining or cancelling clears the pending state.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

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
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {

                case 6:
                    if (playlist != null) {
                        AudioItem infoItem;

                        infoItem = playlist.getItem(id);
                        if (infoItem != null) {
                            // Storing the item before showing dialog 3 lets onPrepareDialog start
                            // the matching lookup task.
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent;
                        int errResId;

                        shareIntent = null;
                        errResId = 0;
                        if (playlist != null) {
                            AudioItem shareItem;

                            shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String nowPlaying;

                                nowPlaying = buildNowPlayingText(shareItem);
                                // Falls back to the label text when the built status is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, refreshDelayFlag));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errResId = R.string.error_no_playlist;
                        }

                        if (errResId != 0) {
                            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem;

                        downloadItem = playlist.getItem(id);
                        if (downloadItem != null && downloadItem.isCacheable()
                                && !downloadItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct, since PendingIntents that differ only in extras would
                            // otherwise match each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            // The play intent names the track index, player type, playlist id,
                            // manager prefix and an optional title. It also carries a
                            // PendingIntent that reloads the saved playlist, and the whole intent
                            // is wrapped as a service PendingIntent that goes with the download
                            // request.
                            Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio237000_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio237000_PlaylistManager.createLoadIntent(this,
                                    "Audio237000_playlist.json");
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts by a direct
                                // call; otherwise it is requested with a DOWNLOAD intent carrying
                                // the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem;

                        downloadItem = playlist.getItem(id);
                        if (downloadItem != null && downloadItem.isCacheable()
                                && !downloadItem.type.isLiveStream()) {
                            // Download without autoplay, through the bound service when possible,
                            // else through a DOWNLOAD intent.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem removeItem;

                        removeItem = playlist.getItem(id);
                        if (removeItem != null) {
                            audioCacheService.cancelDownload(removeItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(id);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pauseTrack;

                        // Pause and stop apply only when the service plays this playlist and the
                        // row is its current track.
                        pauseTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (pauseTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopTrack;

                        stopTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (stopTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopTrack;
                        boolean changed;

                        changed = false;
                        // For the current track playback rewinds to 0 and the cached item size
                        // resets; for other rows only the cached size resets. The list redraws
                        // when either changed.
                        stopTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (stopTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem;

                        deleteItem = playlist.getItem(id);
                        if (deleteItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(deleteItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears the flag so it is
                                // neither refilled nor saved as open.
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

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the lookup and discards the
                        // dialog so the next request starts from a fresh one.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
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

        // Capturing refreshItem here is what lets showRefreshAction expand it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The Activity is being shut down. Make sure any pending track info task is cancelled.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;

        handled = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String nowPlaying;

                nowPlaying = "";
                // Share prefers the service's now-playing text, skipped when it reads "no track",
                // with a remote item's URI appended. Otherwise the current item of this playlist
                // is described, and the LabelFormatter label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String track;

                    track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }

                    AudioItem item2;

                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, refreshDelayFlag));
                }

                Intent shareIntent;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts loading the info for the selected track.
     * @param id identifier of the dialog
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 copies the saved info texts into the views, hiding the heading, rule and text
        // of any empty section and restoring the description scroll after layout. Dialog 3 starts
        // the lookup for pendingTrackInfoItem: a metadata task for live streams, unless the URL
        // matches lastBadUrl, a file descriptor task for assets, and a stream task for other
        // tracks. Each reports back through a callback that leads to showTrackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                View heading;
                View separator;

                {
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                }

                {
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            final ScrollView scrollView;

                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content.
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

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            StreamInfoTask2.Listener callback;

                            pendingTrackInfoItem = item;
                            // The listener receives the stream metadata for this item; the task
                            // reference lets a cancel of the progress dialog stop it.
                            callback = new Audio237000TrackDownloadListener(this, item);

                            StreamInfoTask2 streamInfoTask2;

                            streamInfoTask2 = new StreamInfoTask2(callback);
                            pendingTrackInfoTask = streamInfoTask2;
                            streamInfoTask2.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        TrackInfoCallback callback;

                        pendingTrackInfoItem = item;
                        callback = new Audio237000TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask;

                            assetInfoTask = new AssetInfoTask(callback);
                            pendingTrackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // Assets live under the playlist folder; for example, folder
                                // "Audio237000/playlist_37" and uri "a.mp3" open
                                // "Audio237000/playlist_37/a.mp3", while an empty folder opens the
                                // bare file name.
                                String folder = playlist != null ? playlist.folder : "Audio237000/playlist_37";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                                assetInfoTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(path)
                                });
                            } catch (IOException e) {
                                // A missing asset clears the pending lookup, then the main thread
                                // removes the progress dialog and shows a toast naming the track.
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio237000.this,
                                                    getString(R.string.info_for_selected_track_unavailable, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask;

                            streamInfoTask = new StreamInfoTask(callback);
                            pendingTrackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to look up, so the error runnable
                    // reports it.
                    if (handler != null) {
                        handler.post(new Audio237000TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Handle the result of the request for permission to write to external storage.
     *
     * @param requestCode the request code
     * @param permissions the requested permissions
     * @param grantResults the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1–3 come from setRingtoneOrSound. On a grant, the sound is set for
        // pendingItemIndex; a denial does nothing. The pending state is cleared afterwards for
        // every code, including those passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists need work on return. An EXPANDED status triggers a fresh
        // expansion, while SAVED asks for a reload with a one-day max age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            {
                PlaylistStatus status;

                status = Audio237000_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    return;
                }

                if (status == PlaylistStatus.SAVED) {
                    refreshPlaylistAfter(DateUtils.DAY_IN_MILLIS);
                }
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
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view;

            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Called when the activity is started. Binds to the audio service and
     * registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service (with a START action) and the cache service, registers three
        // local receivers and syncs the controls. The bind guards prevent duplicate binds, and the
        // null checks register each receiver once per start–stop cycle, since onStop unregisters
        // and clears them.
        super.onStart();

        // The player type preference is reread each start in case it changed elsewhere.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            Intent audioIntent;

            bindRequested = true;
            audioIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        {
            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter;

                intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    broadcastManager.registerReceiver(setRingtoneReceiver,
                            intentFilter);
                }
            }
        }

        {
            if (playlistManagerReceiver == null) {
                IntentFilter intentFilter;

                intentFilter = new IntentFilter("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_LOADED");

                intentFilter.addAction("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.BelvoBex.Audio237000.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    broadcastManager.registerReceiver(playlistManagerReceiver,
                            intentFilter);
                }
            }
        }

        // Until the service connects, this resets the controls to the stopped state.
        updateSeekAndControls();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controlsLayout;

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The Activity is stopping. Save the playlist, unbind the service and
     * unregister the receivers.
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds both services, unregisters the receivers and drops cached views. The progress
        // and blink indicators are reset so they are not left showing on return.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio237000_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        showTimeCurrentText();
    }

    /**
     * Turns local broadcasts from the audio service into control updates, but only while the
     * service plays this activity's playlist. STATE_CHANGED adjusts buttons, blinking and seek bar
     * by playback state and redraws the list. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the title row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while the service plays another playlist.
                return;
            }

            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state;

                state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Paused keeps the play button visible and starts the time blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped rewinds the bar and time to zero and clears the title unless it
                    // already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeCurrentText();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // Playing resyncs everything, which also restarts the one-second progress
                        // loop.
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        showTimeCurrentText();
                        break;

                    case Preparing:
                        // Preparing shows the upcoming track's title and the pause button at
                        // position zero while loading.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCurrentText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter;

                // The list redraws after any state change so rows reflect the current item and
                // state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position;

                        position = intent.getIntExtra(
                                "com.BelvoBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text;

                        text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                        // An empty text reads "no track". While the service is stopped, a real
                        // title already shown is cleared instead of replaced.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null &&
                                    audioService.getState() ==
                                            AudioService.PlaybackState.Stopped &&
                                    (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }

                        setTrackTitleText(text);
                    } else {
                        if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                                String errorMessage;

                                errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitleText(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelvoBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces this one,
     * takes the saved repeat and shuffle modes, is synced with the service, shown, and handed to
     * the service when that service has no playlist or one with the same content. A not-loaded
     * reply starts an expansion, and an expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                boolean playingCurrentTrack;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;

                // Evaluated before the playlist field is replaced, so it compares the service with
                // the playlist that was shown until now.
                playingCurrentTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio237000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved straight back; an expanded one is not, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (playingCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are resynced and blinking resumes if the service is paused on the
                    // new playlist.
                    updateSeekAndControls();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                if ("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        Playlist.RepeatMode repeatMode;
                        boolean playingCurrentTrack;
                        Playlist.ShuffleMode shuffleMode;
                        Playlist expandedPlaylist;

                        playingCurrentTrack = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();

                        expandedPlaylist = Audio237000_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncPlaylists(playlist);

                            refreshList();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (playingCurrentTrack) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Progress is hidden whether or not an expanded playlist was delivered.
                        hideRefreshAction();
                    } else {
                        if ("com.BelvoBex.Audio237000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.BelvoBex.Audio237000.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString;

                                statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    PlaylistStatus status;

                                    // valueOf requires the status extra to name a PlaylistStatus
                                    // constant.
                                    status = PlaylistStatus.valueOf(statusString);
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
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for each track with the files on
     * disk and with the audio service's state, returning whether anything changed so onPostExecute
     * can redraw the list. It reads everything through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio237000 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist;
            boolean resultChanged;

            playlist = activity.playlist;
            resultChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean audioCacheOn;
                boolean queueDownloadOn;

                // Cache and auto-download switches are read once per pass.
                audioCacheOn = CachePrefs.isCacheEnabled();
                queueDownloadOn = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist;
                    AudioItem currentItem;
                    int trackCount;

                    playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // With another playlist playing, the empty item matches no track, so none is
                    // treated as current.
                    currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    resultChanged = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrentItem;
                            String key;

                            key = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem;
                                CacheItem.CacheState cacheState;

                                cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // The cached file is gone, so clear the flag.
                                    if (!(audioCacheOn && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        resultChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (audioCacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    resultChanged = true;
                                }

                                cacheState = cacheItem.state;
                                // With auto-download on, queued tracks are requested again,
                                // skipping live streams and items that cannot be cached.
                                if (queueDownloadOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentItem)) {
                                    // Recorded as playing but it isn't, so show it as stopped.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    resultChanged = true;
                                }
                            }

                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // it untouched.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;

                                // Reflect the audio service status in the item status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(key, newState);
                                resultChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Cached entries whose file
                    // is still present and entries not in DOWNLOADED state are skipped; every
                    // other contained entry counts as a change.
                    int trackCount;

                    trackCount = activity.playlist.size();
                    resultChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key;

                            key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (audioCacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (audioCacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                resultChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return resultChanged;
        }

        @Override
        protected void onPostExecute(Object passedObject) {
            Boolean resultChanged;

            resultChanged = (Boolean) passedObject;
            // A cancelled task does not redraw; otherwise the list redraws only when the pass
            // reported a change.
            if (!isCancelled()) {
                if (resultChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter;

                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
