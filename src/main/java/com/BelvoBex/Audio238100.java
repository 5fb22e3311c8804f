/*
 * Runs the audio list screen. It builds or loads a playlist, shows it in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors playback in the
 * seek bar, title, time and play/pause views. Playlist data comes either straight from resource
 * arrays or from the playlist manager service; that service's broadcasts replace the playlist
 * field, which syncServicePlaylist then pushes to AudioService. Playback state comes back through
 * local broadcasts handled by AudioServiceReceiver, plus a one-second polling runnable while a
 * track plays. Bindings and receivers are set up in onStart and released in onStop, so
 * audioService and cacheService may be null at any other time and every use checks for that.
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

import com.BelvoBex.Playlist.RepeatMode;
import com.BelvoBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this for those listener
 * roles when it creates the adapter.
 */
public class Audio238100 extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ContextMenuListener
{
    //
    // Constants
    //
    private static final String PLAYLIST_RESOURCE_PATH
        = "Audio238100" + "/playlist_2";
    /**
     * Shared preference file for the saved shuffle and repeat mode names. The list scroll position
     * is stored elsewhere, in the activity-private file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.BelvoBex.AudioActivity";
    /**
     * Managed-dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it or starts work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It differs from the storage-permission
     * codes 1 to 3, so onActivityResult can tell this round trip apart and resume the pending
     * ringtone request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // helper for parent navigation
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //
    // Member Variables
    //
    private int toolbarColor;
    /**
     * Last text put in the title view. It is kept even when the view is missing, compared with the
     * no_track string to tell a real title from the placeholder, and saved across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True only between onServiceConnected of cacheConnection and the unbind in onStop; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // syncs the audio file cache
    private CacheSyncTask cacheTask;

    // status info dialogs
    private View trackInfoView;

    // dialog state
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. prepareTrackInfo or the TrackInfoCallback fills them before
     * showDialog, onPrepareDialog shows or hides each section by whether its text is empty, and
     * onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before the progress
     * dialog is shown, onPrepareDialog reads it to choose a task, and it is cleared when a result
     * arrives, the fetch is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with an item's uri by isDifferentFromLastBad; a live stream whose uri equals it
     * skips the network task and shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. In that case onStop
     * saves the playlist, onRestart reloads or re-expands it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu, or null when the menu does not exist yet
     * or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before refreshItem existed;
     * onCreateOptionsMenu replays it once the item is found. It is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible. It is set just before showDialog and
     * cleared by the dialog's OK and cancel handlers; onCreate also uses it to choose a zero max
     * age when reloading.
     */
    boolean showingTrackInfo;

    // active playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheItem;

    // playback state
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from LabelFormatter, and the share paths use it
     * as the fallback label when no item text is available.
     */
    int defaultTitleRes = -1;
    /**
     * Both are -1 when no ringtone request is pending. They carry the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index across the rationale dialog, the settings screen
     * round trip and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. normalColor goes to play, pause, prev, next and the time and title
     * texts; activeColor goes to the shuffle and repeat indicators. applyThemeColors recomputes
     * both.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set when a bind is
     * started so onStart does not bind again before the connection arrives. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handling in onContextItemSelected. shareOptionsEnabled controls the share item in the
     * options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionsEnabled = true;

    /**
     * Visibility the blink timer applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * runs first with both a playlist and a service consumes it and resets it to -1:
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    // bind to AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt completes. It takes the service
        // reference, redraws the player, reconciles the two playlists, then carries out any
        // pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            // The binder holds a reference to the service; this assignment is what makes
            // audioService non-null for the rest of the activity.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // get initial track and playback state
            refreshPlayerUi();
            // When this playlist is paused in the service, the time text starts blinking as soon
            // as the connection is made rather than waiting for the next state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            // Reconciles playlists. If the service already holds an equivalent non-empty playlist,
            // the activity adopts the service's instance so both share one object and its current
            // index. If the service holds nothing, it is given the activity's playlist.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service is already running the current playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on both sides share this playlist object, so later index
                        // changes on either side are seen by both.
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off keep the service from starting a track by
                        // itself; only the explicit playTrackAt calls below start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter
                            = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index takes precedence over the generic
                // autoPlayPending flag, which plays the first track. Both are cleared here so
                // refreshPlaylistView does not start the same track again.
                if (autoPlayTrack >= 0) {
                    // play the specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist so the indicators show the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService itself keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // bind to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            // The binder gives the service reference. The service is then given the shared working
            // cache file and asked to load this screen's own cache file and merge it in.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238100_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference; only the bound flag and cacheItem are reset.
            cacheServiceBound = false;
            cacheItem = null;
        }
    };

    // blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips visibility, so the time text alternates between shown and hidden while
        // paused. stopTimeBlink stops the timer and forces the text back to VISIBLE.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // update time bar and text
    private Runnable progressUpdater = new Runnable() {
        // Polls the service's position. It posts itself again after 1000 ms only while the service
        // reports playing, so polling stops by itself after a pause or stop; refreshPlayerUi
        // starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then falls back to
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item. The title gets the available artist, album and year in
     * parentheses, joined by commas, and remote items get their uri appended. With no title, the
     * uri alone is used; with neither, an empty description is passed to listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); only
                // album B gives Song (B); with none of the three, the title is left bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // title is non-empty at this point, so the conditional always adds one space
                // before the uri; for example Song (A) and uri u give Song (A) u.
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                // With no title, a non-empty uri stands alone as the description.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description is wrapped in the listening_to format string whether or not it is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Starts or continues a ringtone request. It stores the code and index so the permission
     * callbacks can resume them. If storage access is missing it either shows a rationale or asks
     * the system; if access is granted it sets the sound at once and clears the pending state.
     * Codes 1, 2 and 3 map to ringtone, notification and alarm here and in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck
            = ContextCompat.checkSelfPermission(this, permission);
        boolean granted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            // explain the need for the permission
            final boolean requestPermission
                = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // When the system says a rationale is due, the request waits for the user's Yes. No or
            // cancel clears the pending state, so a later permission callback finds nothing to
            // resume.
            if (requestPermission) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which holds the same code stored at the start of
                                // this method.
                                ActivityCompat.requestPermissions(Audio238100.this,
                                    new String[] { permission }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            // request the permission
            } else {
                // No rationale needed: ask straight away. The answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[] { permission },
                    requestCode);
            }
        } else {
            // write the audio file to external storage since we have permission to do so
            switch (requestCode) {
            case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // The request has been carried out, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * an extra; onCreate passes 0 when the track-info dialog is being restored. The outcome
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.BelvoBex.Audio238100.PlaylistManager.action.LOAD", null,
            this, Audio238100_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238100_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // fill the track info dialog fields from stream metadata
    private void prepareTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Fills the dialog fields for a live stream. The title gains the stream's song title as a
        // separate paragraph when one is reported, and the stream section lists status, listeners,
        // peak, max and bitrate one per line. Artist, album and year are blanked, so
        // onPrepareDialog hides those rows.
        String trackDescription;
        // Compared by identity with the shared empty instance that onPrepareDialog passes for a
        // stream that matches lastBadHtml; both that instance and null lead to title only with no
        // stream section.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
            // an empty song title leaves just Radio.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                ? (item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle())
                : item.title;
            // Any non-zero status counts as online; only 0 is shown as offline.
            final int statusResId = trackInfo.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
            trackDescription
                = getString(statusResId) + lineSeparator
                + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackDescription = "";
        }
        trackInfoShoutcast = trackDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Clears the fetch state at once and posts the dialog work to handler, which was created with
     * the activity. There the progress dialog is removed before the info dialog is shown, and the
     * scroll offset starts at the top for the new content.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    prepareTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // update shuffle display
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Only the tint differs between the modes here. SEQUENTIAL and any other value reset the
        // shuffle icon and use activeColor; SHUFFLE keeps the current drawable and uses
        // normalColor.
        final ImageButton shuffleButton
            = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. The service copy is reshuffled only when hasSameOrder says it differs from
     * the activity's freshly shuffled list. The method then updates the indicator, stores the mode
     * name and shows the message if there is one.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist below refers to the activity's copy.
        final Playlist playlist = audioService != null
            ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            boolean shuffle = (mode == ShuffleMode.SHUFFLE);
            if (shuffle) {
                boolean sameAsService = (this.playlist != null
                    ? playlist.hasSameOrder(this.playlist) : false);
                if (!sameAsService) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode sees the new value on its next call,
        // including from onPrepareOptionsMenu.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getSavedShuffleMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven calls pass null and stay silent; button toggles pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // update repeat display
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF and any other value show the plain repeat icon tinted activeColor. ONE_TRACK
        // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both ending with the
        // normalColor SRC_IN tint.
        final ImageView repeatView
            = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        switch (repeatMode) {
        case OFF:
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(
                ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    /**
     * The service receives the mode through its setRepeatMode call rather than by editing its
     * playlist, while the activity's playlist field is set directly. The name is saved under
     * REPEAT_MODE, which getRepeatMode reads first next time.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // show a confirmation dialog
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or not). Back-press dismissal goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onClickListener)
            .setNegativeButton(android.R.string.no, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    // update play/pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag is ignored unless the service holds this screen's playlist, so playback
        // started from another screen shows the play button here. When both buttons exist, exactly
        // one of them is visible.
        playing = (playing && isCurrentPlaylistPlaying());
        // The buttons are looked up lazily and cached; onCreate usually fills them first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // check if a cached file exists
    private boolean isCachedFileReady(String path) {
        // False with no cache service or an empty path; otherwise it checks that the file path
        // resolved by the service exists on disk.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * True for a non-null url that differs from lastBadHtml; a null url counts as not different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }
    /**
     * On Android M and later, writing system settings needs a grant given only through the system
     * screen. After the user confirms, that screen opens with PERMISSIONS_REQUEST_WRITE_SETTINGS,
     * and onActivityResult continues to requestStoragePermission with the saved code and index. No
     * or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode,
        int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent
                            = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri picks which app's entry the write-settings screen
                        // opens.
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // make the service use the given playlist, keeping its current position
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a new playlist to the service without losing its place. When the service holds a
        // different object that is equivalent (isSameAs), the new list's current index is aligned
        // to the playing track. When it holds a playlist that is not equivalent, the method
        // returns and the service is left alone. Otherwise the new list takes the service's
        // playback state and replaces the service's playlist.
        if (audioService != null && playlist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.checkConsistency() runs before the comparisons below.
                Playlist.checkConsistency();
                // Compares with the field, not the parameter. Callers assign the field just before
                // the call, so this branch runs when the service still holds an older instance.
                if (!current.equals(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 of the new list is a different
                    // track, because the list was reordered. The playing item is then looked up by
                    // item and, failing that, by uri, say at 5, and 5 becomes current. If neither
                    // lookup matches, index stays -1 and the current index is left as it was.
                    if (index == -1 || !playlist.isValidIndex(index) || !AudioItem.areSame(playlist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        // search for the playing track in the new playlist
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Even when the service already holds this very object, the playback state is
                // copied so saveListPosition records it.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet; in every case where the service
            // exists and the argument is non-null, except the early return above, the service ends
            // up holding this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Empty or null messages are ignored. Otherwise the one reused Toast gets the new text and is
     * shown again.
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
     * -1 means no swatch: normalColor then comes from the toolbar theme's text color, or keeps its
     * previous value when the theme attribute is missing. activeColor starts equal to normalColor
     * and is replaced by the theme's icon color derived from it. Transport controls and texts get
     * normalColor; the shuffle and repeat indicators get activeColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            normalColor = swatchColor;
        }

        activeColor = normalColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        final TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(normalColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton
            = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton
            = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(normalColor);
        }
    }
    /**
     * The guards run in a fixed order, each with its own message: external storage, playlist,
     * valid index, not a live stream, and a phone for TYPE_RINGTONE only, since notification and
     * alarm sounds are allowed without one. An item that passes them all goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the audio item to write to external storage
        final AudioItem item = playlist.isValidIndex(trackIndex)
            ? playlist.getItem(trackIndex) : null;

        // A stale index from a context menu opened on an older list lands here.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // check stream type
        if (item.type.isLiveStream()) {
            // Live streams have no single file to copy, so they are refused for every sound type.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // check if setting a ringtone on a device without a phone
        final boolean deviceHasCellularPhone = hasCellularPhone();
        // Devices without telephony may still set notification and alarm sounds; only the ringtone
        // type is refused.
        if (!deviceHasCellularPhone && type ==  RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // set single audio file as a ringtone, alarm or notification sound
        final Intent intent = new Intent(this, SetRingtoneService.class);
        // The item and its playlist folder let the service locate the audio source; the type tells
        // it which sound slot to set.
        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // update total time display
    private void setTotalTimeText(String text) {
        // The view is looked up lazily and cached until onStop clears related references.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // play the track at the specified position
    private void playTrackAt(int trackIndex) {
        // set the current index to this position
        if (playlist != null) {
            // The activity's playlist moves to the chosen index first, so the list highlights it
            // even if the service is absent.
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioItem item;
        // The item comes from the adapter rather than the playlist, so with no adapter yet nothing
        // is played.
        final PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        // start the audio service
        if (item != null && audioService != null) {
            // set the playlist
            audioService.setPlaylist(playlist);
            // As in onServiceConnected, the service is kept from autoplaying; the explicit play
            // intent below picks the track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // play this audio item
            final Intent intent
                = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service plays the track at this index of the playlist it was just given.
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            // startService keeps playback running independently of binding; the same intent is
            // then used to bind if needed.
            startService(intent);
            // bind to the audio service
            titleView = null;
            // titleView was cleared just before this, so refreshPlayerUi treats the title as unset
            // and fetches the now-playing text. When not bound, binding leads to
            // onServiceConnected, which refreshes; when bound, the refresh happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // update playback time display
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily; stopTimeBlink depends on it being set before it acts.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // analytics events
    private static String getEventName() {
        // Produces the fixed string audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // get the string representation for a ringtone type
    private String getTypeName(int type) {
        // Maps the three RingtoneManager types to display labels. Any other value throws
        // IllegalArgumentException, so callers pass only these three.
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // update title display
    private void setTitleText(String text) {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // expand the playlist with the playlist manager
    private void expandPlaylist() {
        // Builds a playlist from an expander carrying folder, source, current modes and owner
        // class, and places it in the playlist manager's static slot. It then sends the resource
        // array ids so the manager expands the tracks and saves the result to the JSON file. The
        // refresh spinner starts now; PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it.
        final Intent intent = new Intent("com.BelvoBex.Audio238100.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio238100_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_RESOURCE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist travels through a static setter rather than the intent; the EXPAND intent
        // carries only resource ids, the file name and the save flag.
        Audio238100_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238100_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238100_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio238100_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio238100_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238100_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // scheduleLoadPlaylist reads.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, this only sets progressStarted for onCreateOptionsMenu
        // to replay.
        showRefreshItem();
    }

    // refresh views using the data model
    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the scroll position. A pending autoplay runs only when the service is stopped, or paused
        // on a different playlist; because && binds tighter than ||, playback paused on this same
        // list is not restarted, and playing anything blocks it too.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio238100));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: service paused on another screen's list gives sameList false, so the
                // requested track plays; the same check for a list paused here gives true, so
                // nothing starts.
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when the check above decided not to play
                // it.
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending flag there is nothing to start, and
                // autoPlayPending is left unchanged.
                if (!autoPlayPending) {
                    return;
                }
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            // Reached only when a pending request was evaluated, played or not.
            autoPlayPending = false;
        }
    }
    private SharedPreferences getPrefs() {
        // Private mode; the file holds only this screen's saved shuffle and repeat names.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    /**
     * The saved preference is tried first, and getSavedRepeatMode yields OFF rather than null when
     * nothing has been stored; the fallbacks below apply only when it returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then the playlist,
     * the service, and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name;
     * setRepeatMode stores only mode.name().
     */
    private RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
            ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
            : null;
    }
    /**
     * Same conversion for the shuffle mode stored under PLAYLIST_MODE, with SEQUENTIAL as the
     * stored-value default.
     */
    private ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
            ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
            : null;
    }
    /**
     * Reads the activity-private preferences, separate from PREFS_NAME; with no saved value the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when the manager reports -1 because no row is fully
     * visible. The playlist's playback state name and current index are written alongside it, and
     * commit saves synchronously before the activity goes to the background.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The bar is looked up again if onStop cleared it; the text is reset even without a bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // check if the audio service is playing this playlist
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist is equivalent to this one, whatever the playback
        // state, so paused or stopped playback of this list also counts.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before Android M there is no runtime grant for system settings, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true;
    }
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE yields false.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Guarded because blinkTimer is a field that could in principle be null; it is assigned at
     * construction.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // check if external storage is available
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state counts; read-only and other states return false.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // show and hide animated refresh menu item
    private void showRefreshItem() {
        // With the menu item present, its action view expands now and progressStarted becomes
        // false. Without it, progressStarted becomes true so onCreateOptionsMenu starts the
        // animation once the item exists.
        final boolean getStarted = (refreshItem != null);
        if (getStarted) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressStarted = !getStarted;
    }
    /**
     * Clears progressStarted in both cases so a later menu rebuild does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    // update player ui based on data model
    private void refreshPlayerUi() {
        // The seek bar is looked up again each time because onStop clears it. With this playlist
        // in the service, the bar is enabled, max, position and total come from the service,
        // polling restarts while playing, a user-seek listener is attached and the buttons are
        // synced. Otherwise every control is reset to a disabled 0:00 no-track state and the rows
        // are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // get current track info
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                // set initial total time
                int duration = audioService.getDuration();
                // A duration of -1, meaning unknown, shows 0:00 instead of a formatted time.
                setTotalTimeText(duration != -1
                    ? TimeFormatter.format(duration) : "0:00");

                // refresh seekbar
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop; progressUpdater keeps going only while
                    // the service still reports playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every refresh. Only user drags seek, and only
            // if the service still holds this playlist at that moment; the time text follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        // reposition the file
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // audioService was checked non-null at the start of this branch.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Not this playlist, or no service: the controls show an idle state and the blinking
        // stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopTimeBlink();
        // recyclerView is assigned in onCreate before any path that reaches here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // save current playlist with playlist manager
    private void savePlaylist() {
        // Like expandPlaylist, this passes the playlist through the manager's static slot; the
        // intent only names the file.
        final Intent intent = new Intent("com.BelvoBex.Audio238100.PlaylistManager.action.SAVE", null,
            this, Audio238100_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238100_playlist.json");
        Audio238100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // display the current state of the shuffle and repeat modes
    private void updateModeIndicators() {
        // Reads the effective modes, which come from saved preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    private void stopTimeBlink() {
        // Does nothing until the time view has been looked up. Otherwise it stops the timer and
        // leaves the time visible, whatever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Implemented Interfaces
    //
    // handle item clicks
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item uses the row position as its item id and the action as its group id.
        // onContextItemSelected switches on the group and uses the id as the track index: 6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                // With no item at that index the header falls back to a generic title and no info
                // entry is added, but the other entries still are.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the same check in setRingtone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    //
    // AndromoActivity overrides
    //
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio238100_activity_title);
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
        // Delegates to the shared helper with the material style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
        int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled. If access is still missing, the pending
        // request is dropped; otherwise it continues to the storage-permission step with the saved
        // code and index. Every result also goes to super.
        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_SETTINGS:
            if (!canWriteSettings()) {
                // permission wasn't granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(pendingRequestCode, pendingTrackIndex);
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
        // Dispatches by view id. Prev and next go to the service only when it holds this playlist;
        // otherwise they only move the local current index and redraw the rows, without starting
        // playback.
        if (view == null) {
            return;
        }

        // Local snapshot so every branch works on the same playlist even if the field is replaced
        // while this handler runs.
        final Playlist playlist = this.playlist;

        if (view.getId() == R.id.play) {
            // start streaming audio
            final AudioService audioService = this.audioService;
            // Play gives the service this playlist and asks it to play the current index; with no
            // playlist, index 0 is sent along with a null playlist. Nothing happens before the
            // service has connected.
            if (audioService != null) {
                // set the playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // play a specified track
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                final Intent intent  = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is sent with play requests here and in onStart's bind intent.
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            // pause playback
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                // Pause is sent even if the service is playing another screen's list; only the
                // prev and next buttons check ownership.
                final Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            // stop playback
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            // go to previous track
            if (isCurrentPlaylistPlaying()) {
                // isCurrentPlaylistPlaying confirmed audioService is non-null, so the service-side
                // step is safe to call here.
                final Intent intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without service ownership, only the highlighted row changes.
                playlist.previous();
                // notify the adapter that the list changed
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            // go to next track
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // notify the adapter that the list changed
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL turns shuffle on, and any other mode goes back to SEQUENTIAL.
            final ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, showing a message for each new
            // state.
            final RepeatMode mode = getRepeatMode();
            switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 means the item is not one of the per-row entries from
        // onCreateItemContextMenu, whose ids are row positions; it goes to super.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // follow context menu functionality
        switch (menuItem.getGroupId()) {
        // Ringtone path: with settings access, go straight to the storage permission; without it,
        // go to the settings screen first. Groups 2 and 3 do the same with their own request
        // codes.
        case 1: // set ringtone from the selected audio stream
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2: // set notification from the selected audio stream
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3: // set alarm from the selected audio stream
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 4: // share the selected audio stream
            // Shares a description of the chosen row. An empty description falls back to the
            // screen label, and a missing playlist or item shows an error toast instead of
            // sharing.
            if (shareEnabled) {
                final Playlist playlist = this.playlist;
                String audioDescription = "";
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioDescription = describeItem(item);
                        // Fallback when describeItem produces an empty string.
                        if (audioDescription.length() == 0) {
                            final String activityTitle = LabelFormatter.getLabel(this, defaultTitleRes);
                            audioDescription
                                = getString(R.string.listening_to, activityTitle);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, audioDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // launch the share activity
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // show detailed info and a long description for one item
            // Fetches details for one row by showing the progress dialog.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose which fetch task to start.
                    pendingItem = item;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        // Download-then-play. It builds a PLAY intent for AudioService with the track index,
        // playlist id, manager prefix and title, plus a nested PendingIntent that loads the saved
        // playlist. The PLAY intent is wrapped in a PendingIntent and handed to the cache service,
        // by direct call when bound or by a DOWNLOAD intent otherwise, so playback can start once
        // the file arrives.
        case 11: // download the selected audio item and play it when ready
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                // Only cacheable, non-live items can be downloaded; others are ignored without a
                // message.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    final int requestId = IdGenerator.next();
                    final String title = item.title;
                    final Intent audioIntent = new Intent(
                        "com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                    audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlist.id);
                    }
                    audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio238100_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        audioIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                    }
                    // pass the service intent that loads the saved playlist
                    final Intent loadIntent = Audio238100_PlaylistManager.createLoadIntent(this, "Audio238100_playlist.json");
                    audioIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Request codes come from IdGenerator.next(), and flags 0 are used for both
                    // PendingIntents.
                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, pendingIntent);
                        } else {
                            final Intent intent = new Intent(
                                "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // download the selected audio item
            // Plain download: same cacheability checks, but no autoplay intent; the unbound path
            // sends AUTOPLAY false.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item.uri);
                    } else {
                        final Intent intent = new Intent(
                            "com.BelvoBex.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                        intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // cancel downloading the selected audio item
            // Cancel needs a bound cache service; without one nothing is sent.
            if (playlist != null && cacheService != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row exactly as a tap would.
        case 14: // play the selected audio item
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause playing the selected audio item
            // Pause and stop act only when the row is the current track of the service's
            // equivalent playlist; other rows are ignored. Autoplay is turned off first so the
            // service does not move on by itself.
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId);
                if (current) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent
                        = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // stop playing the selected audio item
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId);
                if (current) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent
                        = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18: // rewind the selected audio item
            // When the row is current, the service seeks to 0; with a cache service, the row's
            // size record is set to 0 whether current or not. The rows redraw only if one of these
            // happened.
            if (audioService != null && playlist != null) {
                boolean handled = false;
                boolean current = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId);
                if (current) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // delete the selected audio item from the cache
            // Removal from the cache uses the bound service when available, otherwise a DELETE
            // intent to start it.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteFromCache(item.uri);
                    } else {
                        final Intent intent = new Intent(
                            "com.BelvoBex.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed, even when a guard inside did
        // nothing.
        return true;
    }
    /**
     * Order: inflate the controls and wire click listeners, set up the list, restore dialog and UI
     * state from the bundle, read the autoplay extra, then obtain the playlist. If the manager is
     * idle, an expandable playlist is loaded from its JSON file in the background, while a fixed
     * one is built from resources right away. If the manager is already loading, only the refresh
     * flags are set, and the playlist arrives later through the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get toolbar title
        setToolbarTitle(R.string.Audio238100_activity_title);
        // inflate music controls
        final ViewStub musicControlsStub
            = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated view's own id in place instead of assigning a
            // new one.
            musicControlsStub.setInflatedId(-1);
            final View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // get button views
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton
            = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton
            = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get recycler view and configure it
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the default title in case there is no active track
        if (defaultTitleRes == -1) {
            defaultTitleRes = LabelFormatter.getDefaultLabelId(this);
        }

        // get UI state
        boolean restoringTrackInfo;
        // A saved GettingTrackInfo item means a fetch was running; that also counts as restoring
        // track info, so the playlist load below is requested with age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem
                = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is not requested from here; only an explicit AutoPlayTrack
        // index can start playback on launch.
        autoPlayPending = false;

        // Starting a second load while the manager is already loading is avoided.
        if (!Audio238100_PlaylistManager.isLoading(this)) {
            // check if playlist is expandable
            playlistExpandable = Playlist
                .isExpandable(this, R.array.Audio238100_track_types, R.array.Audio238100_track_files);
            // Expandable playlists arrive later through PlaylistManagerReceiver, so the refresh
            // item is kept and the list stays empty until then.
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload immediately when the track info dialog is being restored
                scheduleLoadPlaylist(!showingTrackInfo && !restoringTrackInfo
                    ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the four parallel resource arrays of
                // files, titles, descriptions and types, with the saved modes applied.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_RESOURCE_PATH;
                final Playlist.PlaylistExpander resources = expander
                    .fromResources(this, R.array.Audio238100_track_files,
                        R.array.Audio238100_track_titles,
                        R.array.Audio238100_track_descriptions,
                        R.array.Audio238100_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                // refresh views using the data model
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start works out expandability here; after recreation the restored flags
            // stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238100_track_types,
                    R.array.Audio238100_track_files);
            }
            // Shows the spinner if an expansion is already under way from an earlier instance.
            if (Audio238100_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // set system volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load ad views
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        final Display display
            = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded here for later use.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view; OK or cancel clears
        // showingTrackInfo. The indeterminate progress dialog's cancel handler aborts the running
        // fetch and removes the dialog so the next show rebuilds it.
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView
                = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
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
                    })
                .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled; cancelling with no task leaves pendingItem
                    // as it was.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
        // The share item is pinned to the action bar or removed depending on shareOptionsEnabled,
        // and the refresh item is kept only when refreshNeeded.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // add the share menu item directly to the action bar
        if (shareOptionsEnabled) {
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

        // show the refresh menu item
        if (refreshNeeded) {
            // Stores the item for showRefreshItem and hideRefreshItem; a spinner requested before
            // the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshItem();
            }
        } else {
            // With no refresh item, showRefreshItem only records the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load ad views
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // stop loading the track info
        if (currentTask != null) {
            // A running fetch is cancelled so its callback does not show a dialog on a destroyed
            // activity.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // Clearing the reference makes any later callback treat the service as absent.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to super.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item shows the no-current-track message and does nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved first so the expanded list can reopen at the same row
        // through restoreListPosition.
        case R.id.refresh:
            // expand the playlist
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat menu choices need a playlist; without one, the selection passes to super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // get the current track and its url
            String text = "";
            // Example: now-playing text Song with a remote current item at uri u gives
            // listening_to(Song) followed by a space and u; a local item adds no uri. With no
            // track in the service, the playlist's current item is described instead, and an empty
            // result falls back to the screen label.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                    && trackTitle.equals(getString(R.string.no_track)) == false)
                {
                    text = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                final String activityTitle = LabelFormatter.getLabel(this, defaultTitleRes);
                text = getString(R.string.listening_to, activityTitle);
            }
            // launch the share activity
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // stop playback
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                    audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            // Reported as handled even when no service is bound.
            handled = true;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        // The scroll position and playback state are saved on every pause, so they survive even if
        // the process is later killed.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each optional section (artist, album, year, stream, description)
        // shows its heading, divider and text only when the value is non-empty, and hides all
        // three otherwise. For the progress dialog, the fetch for pendingItem starts here:
        // StreamInfoTask2 for live streams, AssetInfoTask for bundled files, StreamInfoTask for
        // other uris.
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case DIALOG_TRACK_INFO:
            // Nothing is filled when the dialog is reshown while not flagged as showing, or before
            // its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView titleText
                = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows a placeholder string instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText
                = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // restore the saved scroll position
                    final ScrollView scroll
                        = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll runs after the new text has been laid out,
                        // restoring the offset saved in onSaveInstanceState or 0 for new content.
                        scroll.post(new Runnable() {
                            @Override public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO:
            final AudioItem item = pendingItem;
            // With no item to fetch, a runnable is posted to the handler and no task is started.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio238100$19(this));
                }
                break;
            }
            // A live stream whose uri equals lastBadHtml skips the network and shows empty stream
            // info; other live streams start StreamInfoTask2 with the uri.
            if (item.type.isLiveStream()) {
                if (!isDifferentFromLastBad(item.uri)) {
                    showTrackInfo(item, TrackInfo2.empty());
                    break;
                }
                pendingItem = item;
                final StreamInfoTask2.Listener callback = new Audio238100$16(this, item);
                final StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                currentTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                break;
            }
            pendingItem = item;
            // Shared by the asset and stream tasks for non-live items. It fills artist, album and
            // year from the result, blank when the result is null, clears the stream section and
            // keeps the item's own description.
            final TrackInfoCallback callback = new TrackInfoCallback() {
                @Override public void onTrackInfo(final TrackInfo trackInfo) {
                    // Clearing these at callback time means a later cancel of the progress dialog
                    // finds no task to stop.
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            if (item.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(callback);
                currentTask = assetTask;
                try {
                    final String fileName = item.uri;
                    final String folder = playlist != null ? playlist.folder : PLAYLIST_RESOURCE_PATH;
                    // The asset path is folder/uri when a folder is set, otherwise the bare uri.
                    // Example: folder Audio238100/playlist_2 and uri a.mp3 give
                    // Audio238100/playlist_2/a.mp3.
                    final String assetPath = folder != null && !"".equals(folder)
                        ? folder + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException ex) {
                    // When the asset cannot be opened, the task is not run; a runnable is posted
                    // to the handler instead.
                    ex.printStackTrace();
                    if (handler != null) {
                        handler.post(new Audio238100$18(this, item));
                    }
                }
                break;
            }
            // Remaining non-live, non-asset items are read from their uri.
            final StreamInfoTask streamTask = new StreamInfoTask(callback);
            currentTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle mode submenu
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu is shown, the submenu entry matching the current shuffle mode is
        // checked.
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final ShuffleMode mode = getShuffleMode();
                final int id = mode == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubmenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // set repeat mode submenu
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                final RepeatMode mode = getRepeatMode();
                // Starts at the OFF entry, and ONE_TRACK and ALL_TRACKS switch it; any other value
                // keeps OFF.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = repeatSubmenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override  public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestStoragePermission; a grant completes the sound with the
        // saved track index. Empty or denied results do nothing, and the pending state is cleared
        // in every case, other codes included.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // write the current audio item to the file system
                setRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // write the current audio item to the file system
                setRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // write the current audio item to the file system
                setRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here. An EXPANDED status from the manager leads
        // to a new expansion, SAVED to a load with the long max age, and any other status to
        // nothing.
        super.onRestart();
        // refresh the playlist with newly expanded items
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status
                = Audio238100_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(86400000L);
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
        // Set just before a configuration-change recreation; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's scroll offset is read from the live view and written only while the dialog
        // is showing. Otherwise no offset is saved and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onCreate treats the dialog as being restored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction",
            refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three local receivers, each step guarded so a
        // repeated onStart before onStop neither binds nor registers twice. It ends with
        // refreshPlayerUi, which shows an idle state until the service connects and refreshes
        // again.
        super.onStart();

        // update stream type choice
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            // A START intent is used only for binding here; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheServiceBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register a receiver for AudioService messages
        if (serviceReceiver == null) {
            // The actions AudioServiceReceiver handles; all broadcasts go through the app-local
            // LocalBroadcastManager.
            final IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // register the set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register the playlist manager receiver
        if (playlistReceiver == null) {
            // Results from the playlist manager for this screen's load, save and expand requests.
            final IntentFilter filter
                = new IntentFilter("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a service yet, this resets the controls to the no-track state.
        refreshPlayerUi();
    }
    @Override
    public void onStop() {
        // The reverse of onStart. It saves an expandable playlist unless a save is already
        // running, cancels the cache sync, unbinds both services, unregisters the receivers, and
        // drops cached views so they are looked up again on return.
        super.onStop();

        if (playlistExpandable && !Audio238100_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // release my references to the service
        if (serviceBound) {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // unregister the receiver for AudioService messages
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // unregister the set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so refreshPlayerUi and setTitleText look them up again next time.
        titleView = null;
        seekBar = null;
        // Collapses any spinner and clears progressStarted, so a menu rebuild after return does
        // not resume it.
        hideRefreshItem();
        stopTimeBlink();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 means none; then only the text colors are reapplied.
        if (swatchColor != -1) {
            // apply the swatch to the music controls
            toolbarColor = swatchColor;
            final LinearLayout musicControls
                = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // bodyTextColor is passed through, where -1 makes applyThemeColors fall back to theme
        // colors.
        applyThemeColors(bodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply the layout that onCreate then searches for views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; it reads the action and makes
     * no change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // ringtone results need no UI update
            if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelvoBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist, takes the saved repeat and shuffle modes, is synced to the service and redrawn.
     * Not-loaded starts a first expansion, and an ERROR_EXPANDING error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // keepServicePlaylist is worked out before the field is replaced: true when the
            // service exists and holds either no playlist or one equivalent to the old one.
            // Example: the service is playing another screen's list, so it is false and that
            // playback keeps its own playlist.
            if ("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keep the service on this playlist if it is idle or already playing it
                boolean keepServicePlaylist = !(audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the replacement, so the loaded list takes
                // the user's saved choices rather than those stored in its file.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio238100_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again at once, now carrying the applied modes.
                    savePlaylist();
                    if (keepServicePlaylist) {
                        // Replaces the service's playlist only in the case worked out above;
                        // syncServicePlaylist has already aligned the current index.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused track from this list starts the blinking time right after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            } else if ("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist for first time if playlist manager didn't find a saved copy
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a load: worked out before the field is replaced.
                boolean keepServicePlaylist = !(audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Audio238100_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager sent no playlist.
                hideRefreshItem();
            } else if (!"com.BelvoBex.Audio238100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.BelvoBex.Audio238100.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Any status other than ERROR_EXPANDING is ignored; valueOf throws if the extra is
                // not a PlaylistStatus name.
                String statusCode = intent.getStringExtra(
                    "com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // stop the spinner and leave the old playlist alone
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so playback from another
     * screen does not move these controls. STATE_CHANGED sets buttons, blinking and seek bar per
     * state and redraws the rows; POSITION_CHANGED moves the bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final AudioService audioService = Audio238100.this.audioService;
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateText
                    = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                // While preparing, the pause button already shows and the position resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The title is cleared only when a real track title was showing; the no-track
                // placeholder stays.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // clear the text when there was a track
                    if (statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        setTitleText("");
                    }
                    break;
                // A full refresh restores the max, position and the polling loop for the newly
                // playing track.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused: play button back and the time text starts blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // update the adapter view to show the new state of the playing item
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // update time bar and text in response
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    final int position = intent.getIntExtra(
                        "com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update title text
                String text = intent.getStringExtra(
                    "com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing and shows the no-track placeholder.
                // Non-empty text is blanked when the service has stopped and a real title is
                // showing.
                if (text != null && text.length() != 0) {
                    // clear the text when playback has stopped
                    if (audioService != null
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)
                && "com.BelvoBex.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                final String message
                    = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // syncs the audio file cache with the playlist
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; doInBackground reads it straight away.
         */
        Audio238100 activity;

        /**
         * Brings each playlist item's cache record in line with the file system and the player.
         * Pinned entries whose file is gone, or with caching off, are unpinned; DOWNLOADED entries
         * are pinned if the file exists, otherwise reset to NONE. With a service, queued items
         * start downloading when auto-download is on, stale PLAYING or STREAMING marks become
         * STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playerActive is true when the service holds this playlist; every use of
                    // playerItem below is paired with it.
                    final boolean playerActive
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem nowPlayingItem = playerActive
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean playerItem = item.isSameAs(
                            nowPlayingItem);
                        // update the state of entries in the cache
                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem
                                = activity.cacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file still exists.
                            if (cacheItem.cached) {
                                if (!(keepCached && activity.isCachedFileReady(cacheItem.fileName))) {
                                    // cached file has been deleted; unpin
                                    activity.cacheService.setItemFlag(uri,
                                        false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepCached && activity.isCachedFileReady(cacheItem.fileName)) {
                                    activity.cacheService
                                        .setItemFlag(uri, true);
                                } else {
                                    activity.cacheService
                                        .setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // This state was read before any status change made above.
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued items download only with auto-download on, and only if
                            // cacheable and not live.
                            if (autoDownload
                                && status == CacheItem.CacheState.QUEUED)
                            {
                                // start downloading queued streams
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                || status == CacheItem.CacheState.STREAMING)
                                && (!playerActive || !playerItem))
                            {
                                // this item is no longer playing
                                activity.cacheService.setItemStatus(uri,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state is written last, overriding any STOPPED set
                        // above in the same pass.
                        if (playerActive && playerItem) {
                            final CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // cache state.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the pin and download records are reconciled; playback
                    // marks are left alone.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem
                                = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (keepCached && activity.isCachedFileReady(cacheItem.fileName)) {
                                    continue;
                                }
                                // cached file has been deleted; unpin
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state
                                    != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (keepCached && activity.isCachedFileReady(cacheItem.fileName)) {
                                    activity.cacheService
                                        .setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are redrawn only if the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // notify the adapter that the list changed
                RecyclerView.Adapter adapter
                    = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
