/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it action intents and reading its state.
 * State comes back two ways, through local broadcasts handled by AudioServiceReceiver and through
 * the progressUpdater loop, and both update the seek bar, time labels, title and play/pause
 * buttons. Loading, expanding and saving the playlist go through intents to
 * Audio236278_PlaylistManager, and PlaylistManagerReceiver takes the result and replaces the
 * playlist field. Services are bound and receivers registered in onStart, then released in onStop,
 * so code that uses audioService or audioCacheService must cope with either being null. Shuffle
 * and repeat choices are kept in shared preferences and applied to both the local playlist and the
 * service's playlist.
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
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for the playlist adapter, so every user action comes back into the
 * playlist and service fields held here.
 */
public class Audio236278 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. The track info dialog shows results, and the fetching dialog is the spinner
     * shown while a metadata task runs.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_FETCHING_INFO = 3;

    private static boolean retainEnabled = true;
    /**
     * A static helper shared by every instance of this activity; isParentReachable is the only
     * shown code that consults it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. It stays null until the first
     * bind completes, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect callback and onStop's unbind. onStart binds the cache
     * service again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache sync task, if any; onStop cancels it so it does not outlive the visible
     * activity.
     */
    private Audio236278.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live dialog,
     * and onPrepareDialog reapplies it so the text keeps its place across recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what onPrepareDialog shows. They are filled by showTrackInfo,
     * saved in onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after a
     * configuration change without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is saved as a parcelable under
     * GettingTrackInfo, which lets onCreate notice an interrupted fetch and onPrepareDialog start
     * it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the fetching dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares item URIs against this value; a live stream whose URI equals it skips the
     * network fetch and shows empty info at once. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built straight from resources. It decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are ready. It is cleared
     * in onCreate and after refreshList or the service connection acts on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should start as soon as the refresh menu item exists.
     * showRefreshAction sets it when the menu is not built yet, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh item stays in the options menu. It is true only when the playlist is
     * expandable, and it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState records it so the dialog comes back after rotation.
     */
    boolean trackInfoShowing;
    /**
     * The playlist shown in the list. A PlaylistManager broadcast may replace it, and the service
     * connection may replace it with the service's own instance when both match.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheProgressListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means unset; onCreate replaces it with LabelFormatter.getDefaultLabelId, and
     * the share fallbacks use it as the label to share.
     */
    int themeColor = -1;
    /**
     * Together these carry a ringtone request across the asynchronous permission steps. A code of
     * 1, 2 or 3 picks ringtone, notification or alarm, the index names the track, and -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept for showToast, so each new message updates one instance instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Starting colors for the controls and indicators; applyToolbarColor overwrites both from the
     * theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * serviceBound is true only while the player connection is live. serviceBindRequested stops
     * onStart and playTrack from issuing a second bindService while one is still pending. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which context menu entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on. shareActionEnabled instead controls the toolbar share
     * action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Tracks whether the blink timer last hid the current-time label, so the next tick shows it
     * again.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created along with the activity, so posted work runs on that thread. The metadata paths post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index taken from the launching intent's AutoPlayTrack extra; -1 means no automatic
     * start. It is reset after the first attempt so reconnecting does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connect it takes the service reference, syncs
     * playlists in whichever direction fits, refreshes the controls and carries out any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() can return null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times, title and buttons can show its
            // real state.
            updateSeekBar();

            // If this playlist is paused in the service, the current-time label starts blinking,
            // just as when a Paused broadcast arrives.
            if (audioService != null && isThisPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance, so both work on one object and share the current index
                    // and playback state.
                    if (playlist.isSameAs(curPlaylist)) {
                        playlist = curPlaylist;
                        // A start index of 0 and autoplay off keep the service from starting by
                        // itself; playback begins only through playTrack below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic autoplay flag. Both are
                // cleared after use so a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read before falling back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference remains until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding and starts its cache bookkeeping as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file name is set before the load-and-merge of this activity's own cache
            // file starts, so the merge works against that file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio236278_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache listener is dropped with the connection, so nothing keeps pointing at a
            // service that is gone.
            cacheProgressListener = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime or updateSeekBar has looked up the time label.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Keeps the seek bar and current-time label in step with the service once a second. It reposts
     * itself only while the service reports playing, so the loop ends by itself when playback
     * stops or the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the label falls
                    // back to 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title with optional details in parentheses, the address
     * for remote items, all formatted into the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added in the order artist, album, year, joined by ", ", and the
                // parentheses appear only when at least one is non-empty. Example: album "B" alone
                // gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item gets a space and its uri after the title, so the recipient can
                // find the stream or file.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is available.
     * The request code and track index are saved first because the rationale dialog and the system
     * permission prompt both finish asynchronously and need them afterwards. The codes 1, 2 and 3
     * match the context menu groups and the cases in onRequestPermissionsResult.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation and
            // the permission request is sent only if they confirm.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonResId) {
                        // showConfirmDialog gives this listener to both buttons, so the button id
                        // is what separates the request from a refusal.
                        if (buttonResId == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio236278.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        } else {
                            // A refusal or a cancel clears the pending request, so a stale index
                            // cannot be used later.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same request code, and
            // that method reads pendingTrackIndex.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // An unknown code sets nothing, but the pending fields are still cleared below.
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old the saved
     * copy may be. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio236278.PlaylistManager.action.LOAD", null,
                this, Audio236278_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236278_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the fetched metadata for an item in the track info dialog. Task and pending item are
     * cleared first, so a later cancel or state save no longer treats the fetch as running. The
     * dialog work is posted to the handler, which makes the caller's thread irrelevant.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed, not only dismissed, so a later showDialog builds it
                    // again and onPrepareDialog can start a new fetch.
                    removeDialog(AUDIO_DIALOG_FETCHING_INFO);

                    // The check against TrackInfo2.empty() is by reference, so that instance is
                    // handled like null: only the item title is shown and the stream section is
                    // hidden.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators, for example "Station", a blank line, then "Current Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text. The listener, peak, maximum
                        // and bitrate figures then fill the string resources, and the five lines
                        // are joined with the platform line separator.
                        String status = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = status + lineSeparator +
                                listeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their sections;
                    // this path fills only the title, stream stats and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, unlike a restored one, which keeps its saved
                    // offset.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button. SHUFFLE only switches to the accent tint and keeps the current
     * drawable; SEQUENTIAL and any other value reset the drawable and use the neutral icon tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = playlistMode;
            // The service's copy is shuffled only when it is not already in the local order. If
            // both fields hold the same object, the shuffle above already changed it, hasSameOrder
            // holds, and it is not shuffled twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !curPlaylist.hasSameOrder(playlist))) {
                curPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Stored under its enum name, which loadShuffleMode turns back into the constant
                // with valueOf. commit writes at once, so the next getShuffleMode call sees the
                // new value.
                spe.putString("PLAYLIST_MODE", playlistMode.name());
                spe.commit();
            }
        }

        // Menu paths pass null and show no toast; button clicks pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat button. ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS
     * get the accent tint and OFF the neutral tint, so the enabled modes stand out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * persists the mode under REPEAT_MODE. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a yes/no dialog in which both buttons share one listener that tells them apart by
     * button id. The cancel listener covers dismissal by back or outside touch, when neither
     * button fires.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the service is playing and holds this playlist; otherwise
     * the play button shows. Example: with another playlist playing in the service, this screen
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isThisPlaylistPlaying();

        // The buttons are looked up on first use, so this works even when onCreate did not find
        // them.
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
     * Checks that a cache file exists at the path the cache service builds from the file name. It
     * returns false when the cache service is not bound or the name is null or empty.
     */
    private boolean hasCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings, which setting a ringtone needs on newer
     * platforms. On confirmation it opens the system screen for this package with request code 50;
     * onActivityResult then picks up the saved request code and track index.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int buttonResId) {
                switch (buttonResId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, positiveListener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens when the service is not bound or no new playlist was given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // While the service still holds this activity's current playlist, its index is
                // kept as it is. Otherwise the new playlist is taken over only if it matches the
                // service's playlist; a different playlist in the service is left alone by
                // returning early.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it is valid in the new list and
                    // points at the same item. Otherwise the current item is searched first by
                    // item and then by uri. Example: the service is at index 3, and an item
                    // inserted earlier moves the track to index 4; indexOf finds 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The new playlist takes over the service's playback state, so the list draws the
                // playing track correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // This also runs when the service had no playlist, in which case the new playlist is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and then only
     * has its text replaced.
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

    /**
     * Colors the player controls. A color of -1 means "take the toolbar theme's text color";
     * without that theme attribute the current accent stays. The icon tint for shuffle and repeat
     * comes from the toolbar theme's icon color relative to the accent, or equals the accent when
     * there is no theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        iconTint = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels use the accent; only the
        // shuffle and repeat indicators use the icon tint, and the indicator methods tint them
        // again on each mode change.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Checks step by step before handing the work to SetRingtoneService: external storage mounted,
     * a playlist present, a valid item, not a live stream, and telephony present when a phone
     * ringtone is requested. Each failure shows its own toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams cannot be ringtones
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only phone ringtones need telephony; notification and alarm sounds are still
                    // allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, playlist folder and type go to SetRingtoneService, which reports
                    // back by a local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Plays the track at an index. The index is first set on the playlist, and the item is taken
     * from the adapter, so the adapter must exist and hold that index or nothing happens. The
     * playlist goes to the service before the play intent, whose TRACK_INDEX picks the track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            // The service is started as well as bound, so it keeps running after onStop unbinds.
            this.startService(audioIntent);

            // Dropping the cached title view makes updateSeekBar's title check pass, so the new
            // track's text is shown; setTrackTitle looks the view up again.
            trackTitleView = null;

            // Binding when needed means onServiceConnected updates the controls; if already bound,
            // they are refreshed here instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Returns the lowercase key "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException; setRingtone is only called with the three supported constants.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText mirrors the shown title. Other code compares it with the no_track placeholder,
     * and it is saved in the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with this activity's folder, modes and owner is published as the manager's current
     * playlist, then an EXPAND intent names the arrays and requests a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio236278.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Audio236278_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio236278/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // This local variable shadows the field; the activity's playlist changes only when the
        // expanded result is broadcast back.
        Playlist playlist = builder.build();
        Audio236278_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236278_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236278_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236278_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236278_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236278_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, then
     * restores the saved scroll position. It also carries out a pending autoplay, but only when
     * the service is stopped, or paused on a different playlist, so it never interrupts a track
     * already playing or paused here.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this,
                    playlist, R.layout.audio_list_row_audio236278);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is cleared even when the service was busy and nothing
                // played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by every activity that uses that name. Scroll position
     * instead goes to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from preferences first. loadRepeatMode returns a value whenever
     * preferences exist (OFF by default), so the playlist, service and OFF fallbacks apply only
     * when getPrefs returns null.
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
     * Same order as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default both in
     * preferences and at the end.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String mode = sp.getString("REPEAT_MODE", defaultMode);
            // The stored text must be a RepeatMode constant name, as setRepeatMode writes it;
            // valueOf throws IllegalArgumentException for any other text.
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = sp.getString("PLAYLIST_MODE", defaultMode);
            // The stored text must be a ShuffleMode constant name, as setPlaylistMode writes it.
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Scrolls to the index that saveScrollPosition stored under listIndex, or to the top when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Remembers the first fully visible row, and with a playlist also its playback state name and
     * current index. When no row is fully visible the method stores 0. It is called from onPause
     * and before a refresh, so refreshList can restore the position.
     */
    private void saveScrollPosition() {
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
     * Zeroes the seek bar and time label; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks only that the service holds a playlist matching this one by isSameAs. Whether the
     * service is playing is not checked, so a stopped service holding this playlist still passes.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Runtime permission to write settings exists only from Android 6.0 (M); below that the
        // answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.
                equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. If the menu does not
     * exist yet, progressRunning is set so onCreateOptionsMenu starts it.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu is not ready yet, so start the progress once it is
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Collapses the progress if the menu exists and always clears the deferred-start flag, so a
     * later menu creation does not start it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The main refresh of the player controls. With the service bound and holding this playlist,
     * it fills duration, position, times and title, starts the progress loop if playing, and
     * installs the seek listener. Otherwise it disables and zeroes everything, shows no_track,
     * stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no view is cached, nothing
                    // has been shown, or the placeholder is showing, so text set by broadcasts is
                    // not overwritten.
                    if (trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String curTime;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        curTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // This starts the once-a-second progressUpdater loop, which goes on by
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress,
                                                                boolean fromUser) {
                                // fromUser filters out the setProgress calls made by
                                // progressUpdater and the receivers, so only a user drag seeks.
                                // The seek goes to the service only when it holds this playlist,
                                // but the label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isThisPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Redrawing the rows clears any playing or paused marking left from earlier state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one before sending SAVE, since the intent
     * carries only the file name. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
     * reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio236278.PlaylistManager.action.SAVE", null,
                this, Audio236278_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236278_playlist.json");
        Audio236278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time label visible after stopping, so it is not stuck hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id carries the action and its item id
     * carries the row position, and onContextItemSelected reads both back. The track info entry,
     * group 6, appears only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The numbers 1 to 4 match the cases in onContextItemSelected; 1 to 3 are also the
                // permission request codes.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236278_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The result code is not
     * used; whether settings can now be written decides whether the saved ringtone request
     * continues to the storage permission step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and sends a play action
     * for the current index, or 0 with no playlist. Pause and stop just send their action.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the local selection and redraw. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        Intent serviceIntent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing something else, the arrow moves only this screen's
            // selection, so the next Play starts from the new track.
            if (isThisPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                this.startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isThisPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS
            // becomes OFF, each with a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the per-track menu. The item id is the row position, with -1 going to the
     * superclass, and the group id picks the action. Group 6 asks for track info; 1 to 3 set a
     * sound; 4 shares; 11 to 19 download, cancel, play, pause, stop, rewind or delete from the
     * cache for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem;
                Intent serviceIntent;
                switch (groupId) {
                    case 1:
                        // Writing settings is checked first; if it is not allowed, the user is
                        // sent to the system screen and the storage check follows through
                        // onActivityResult.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, position);
                            } else {
                                checkWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, position);
                            } else {
                                checkWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, position);
                            } else {
                                checkWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String message = buildNowPlayingText(audioItem);
                                    // Falls back to the app label when the item text comes out
                                    // empty.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                LabelFormatter.getLabel(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track and play it once it is cached
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps each one separate.
                                // Extras do not count when pending intents are compared, so
                                // reusing a code would return an existing intent with old extras.
                                int requestCode = IdGenerator.next();
                                Playlist intentPlaylist = playlist;
                                String intentTitle = audioItem.title;

                                Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                                if (intentPlaylist != null) {
                                    playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", intentPlaylist.id);
                                }
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio236278_PlaylistManager.getActionPrefix());
                                if (intentTitle != null && !intentTitle.isEmpty()) {
                                    playIntent.putExtra("com.BelvoBex.extra.TITLE", intentTitle);
                                }
                                // The play intent carries a pending intent that reloads the saved
                                // playlist, so the service can rebuild it when it plays the cached
                                // track.
                                Intent loadIntent = Audio236278_PlaylistManager.buildLoadIntent(this,
                                        "Audio236278_playlist.json");
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoplayIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound, the download starts directly
                                    // with autoplay. Otherwise a DOWNLOAD intent with the same uri
                                    // and autoplay pending intent starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    eventKey();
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
                            audioItem = playlist.getItem(position);
                            if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Same download as above but with autoplay off; either the bound
                                // service or a started DOWNLOAD intent does it.
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        eventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds, so these menu entries cannot stop a
                        // different track.
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            // Rewind on the current track seeks to 0 and resets the cached size;
                            // on another track only the cached size is reset. Either change
                            // redraws the list.
                            boolean updated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    // Rewinding also resets the cached size to 0 for the entry
                                    // mapped by getItemUri(position).
                                    audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(AUDIO_DIALOG_FETCHING_INFO);
                }
            }
            // Every handled group, and group 6 even without a playlist, reports the item as
            // consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: inflate the controls, wire listeners and the list,
     * restore saved state, read the autoplay extra, then choose where the playlist comes from.
     * Expandable playlists load asynchronously through the manager unless a load is already
     * running; other playlists are built at once from resource arrays. Volume keys, the ad,
     * display rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio236278_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their layout;
            // onToolbarSwatchReady later finds them by R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean isGettingMetadata = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // An interrupted fetch counts like a showing dialog when the playlist load age is
                // chosen below.
                isGettingMetadata = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack extra starts playback on launch from here.
        autoPlayPending = false;

        // If the manager is not already loading this playlist, this activity starts the load or
        // builds the playlist itself.
        if (!Audio236278_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236278_track_types,
                    R.array.Audio236278_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long milliseconds;
                // 86400000 ms is 24 hours, the normal maximum age of the saved copy. 0 is passed
                // while the track info dialog is showing or being fetched.
                if (!trackInfoShowing && !isGettingMetadata) {
                    milliseconds = 86400000L;
                } else {
                    milliseconds = 0;
                }
                startPlaylistLoad(milliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and the list is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio236278/playlist_7";
                builder = builder.fromResources(this,
                        R.array.Audio236278_track_files,
                        R.array.Audio236278_track_titles,
                        R.array.Audio236278_track_descriptions,
                        R.array.Audio236278_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after a rotation; its broadcast delivers the
            // playlist once onStart registers the receiver. Only a fresh start recomputes the
            // expandable flag, since restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236278_track_types,
                        R.array.Audio236278_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio236278_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two dialogs. The track info view is kept in a field so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
     * trackInfoShowing, so the dialog is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case AUDIO_DIALOG_FETCHING_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a running fetch and removes the dialog, so
                        // the next request builds a new one and starts a new task.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(AUDIO_DIALOG_FETCHING_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the options menu. The share item becomes an always-visible action when enabled and
     * is removed otherwise. The refresh item is kept only when a refresh applies, and a progress
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
            // its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it does not report to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices; anything not handled here goes to the superclass. Repeat
     * choices need a playlist. Refresh saves the scroll position first so refreshList can restore
     * it after the expanded playlist arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes first from the service's current track (now-playing text plus
                // the uri for remote items), then from this playlist's current item, and finally
                // from the app label.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote()) {
                        // Append the track address
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += curItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, LabelFormatter.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so a recreated list opens where it was
        // left.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a dialog. For track info it fills the five sections, hiding any
     * whose text is empty, and restores the scroll offset. For the spinner it starts the fetch
     * that fits pendingItem, or closes itself when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown or hidden together, so an
                    // empty value leaves no empty heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the dialog has been laid out, so the saved
                                // offset is not clamped against a scroll view whose content has no
                                // height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case AUDIO_DIALOG_FETCHING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried with StreamInfoTask2 unless its uri equals
                    // lastBadHtml, in which case empty info is shown at once without a network
                    // request.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio236278TrackInfoListener(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback metadataListener = new Audio236278TrackInfoResultCallback(this, item);
                        // Assets are read from the app's asset files and other items by uri; both
                        // report to the same result callback.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset path example: folder "Audio236278/playlist_7" and uri
                                // "a.mp3" give "Audio236278/playlist_7/a.mp3"; a null or empty
                                // folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Audio236278/playlist_7";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(AUDIO_DIALOG_FETCHING_INFO);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing is pending, as after a cancel or restore, so the empty progress
                    // dialog is closed and the user is told the track info could not be had.
                    if (handler != null) {
                        handler.post(new Audio236278TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the radio item matching the current shuffle mode and repeat mode each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSetRingtone and set the sound for the saved track
     * when granted. Any other code goes to the superclass. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is canceled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A status of EXPANDED runs the expansion
     * again; SAVED reloads with the 24-hour maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio236278_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the dialogs and controls. The pending item is saved
     * only while a fetch is running, and the dialog's scroll offset is read from its live view
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and broadcasts when the screen becomes visible. The player service
     * is bound with a START action unless a bind is already pending, the cache service is bound if
     * it is not connected, and the three local receivers are registered once each. updateSeekBar
     * then draws whatever state is known, which may be the unbound state until the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent sIntent = new Intent("com.BelvoBex.audio.action.START",
                    null, this, AudioService.class);
            sIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(sIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls the fields after
        // unregistering, so repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio236278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless a save is
     * running; the cache task is cancelled; both services are unbound; the receivers are
     * unregistered; cached views are dropped; progress and blinking stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio236278_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // With the seek bar field null, a pending progressUpdater run does nothing and does not
        // repost, which ends the loop while stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlink();
    }

    /**
     * Uses the toolbar swatch color for the controls' background when one is given (-1 means
     * none), and the status bar color as the accent for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelvoBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlist manager results. LOADED and EXPANDED replace this activity's playlist with
     * the manager's current one, apply the stored modes, sync the service, and refresh the list
     * and indicators. NOT_LOADED starts an expansion instead. An ERROR broadcast with status
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Worked out before the field is replaced. The service should take the new
                // playlist when it is bound and either has no playlist or holds one matching the
                // old local playlist. Example: service null gives false; a service holding a
                // different playlist gives false.
                boolean releaseService = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Audio236278_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away, so the stored copy carries the
                    // modes just applied.
                    savePlaylist();

                    if (releaseService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused track of this playlist makes the time label blink, just as after a
                    // service connection.
                    if (audioService != null && isThisPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
                return;
            }
            if ("com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean releaseService = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Audio236278_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (releaseService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion is over, so the refresh progress stops whether or not a playlist
                // came back.
                hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED needs no handling.
            if (!"com.BelvoBex.Audio236278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.BelvoBex.Audio236278.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name, because valueOf
                    // throws on anything else.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts, but only while the service holds
     * this playlist, so events from another playlist's playback change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button right away and resets the
                    // time while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and position and restarts the
                        // once-a-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing or paused marking follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar at once, for example after a seek from the
            // notification.
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                return;
            }
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while the service
                // is stopped and a real title is shown blanks the title instead, matching the
                // Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR passes this test; the error message replaces the title.
            if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(event) && "com.BelvoBex.broadcast.ERROR".equals(event)) {
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground uses it for
         * every lookup.
         */
        Audio236278 activity;

        /**
         * Walks the playlist and brings each cache entry in line with the files on disk and the
         * player. With a service bound it also queues downloads, marks stale PLAYING or STREAMING
         * entries STOPPED, and marks the service's current track as streaming, playing or paused.
         * The result is true when an entry may have changed, so onPostExecute redraws.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked each iteration, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameTrack = item.isSameAs(curItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An entry flagged cached keeps the flag only when caching is on
                                // and its file exists. A DOWNLOADED entry without the flag gets it
                                // under the same test, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; this does not count as a change.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded reconciliation runs, with
                    // the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is unboxed as a Boolean. The list is redrawn only when the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
