/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. onCreate builds the playlist from resource arrays
 * or asks Audio238196_PlaylistManager to load or expand it, and the result returns as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * onServiceConnected hands the playlist over or adopts the service's matching copy, and onStop
 * saves, unbinds and unregisters. AudioServiceReceiver feeds playback state into the seek bar,
 * time labels, title and buttons. A row context menu sets sounds after permission checks, shares,
 * shows track info or runs cache actions.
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
 * Acts as click listener for its own control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so every row tap and long-press lands in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Audio238196 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so all instances share it; only isParentReachable consults it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private static boolean defaultAllowed = true;

    /**
     * Label id used for the share fallback text; -1 means not yet resolved, and onCreate fills it
     * once from LabelFormatter.getDefaultLabelId.
     */
    int appId = -1;

    //
    // Constants
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs: showDialog builds each one in onCreateDialog and refills it in
     * onPrepareDialog each time it is shown, and removeDialog discards the instance so the next
     * showDialog builds a fresh one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each of these three values is both the context-menu group id that onCreateItemContextMenu
     * adds and onContextItemSelected switches on, and the permission request code that
     * onRequestPermissionsResult receives, so one number carries the sound type through the whole
     * permission flow.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group for the track-info item, kept apart from groups 1 to 4 and from the cache
     * groups 11 to 19 that onContextItemSelected handles.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Name of the private preferences file that holds shuffle and repeat modes; the list scroll
     * position goes to getPreferences instead, a separate file private to the activity.
     */
    private static final String PREFS_NAME = "com.BelvoBex.AudioActivity";

    /**
     * Both keys store an enum name() string that loadShuffleMode and loadRepeatMode turn back with
     * valueOf, so renaming an enum constant makes an already stored value throw on read.
     */
    private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the track-info dialog fields; onSaveInstanceState writes them and onCreate
     * reads them, so an open dialog comes back with the same text and scroll offset after
     * recreation.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for statusText, which onCreate passes back through setTitle.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle keys for the flags that steer the info dialog, the refresh action and its progress
     * display; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for the parcelable pendingTrack, so a metadata fetch under way starts again after
     * recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    //
    // Members
    //

    private int pendingIndex = -1;
    /**
     * Together with pendingIndex on the line above, holds a sound assignment that waits on a
     * permission: pendingIndex carries the request code (1, 2 or 3) and pendingType carries the
     * track index from onContextItemSelected. Both are -1 when nothing waits, and each end of the
     * permission flow resets them.
     */
    private int pendingType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Text last passed to setTitle; several places compare it with the no_track string to decide
     * whether a newer now-playing text may replace it.
     */
    private String statusText;
    /**
     * Track whose metadata the progress dialog is fetching. onContextItemSelected sets it,
     * onPrepareDialog starts the fetch from it, and showStreamInfo, a dialog cancel or onDestroy
     * clears it.
     */
    AudioItem pendingTrack;

    /**
     * Looked up lazily through findViewById the first time they are needed and kept afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created in onCreate; refreshList installs the PlaylistAdapter, and the scroll position is
     * restored and saved through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Defaults stay in effect until applyThemeColor replaces them. themeColor tints play, pause,
     * previous, next, the title and both time labels and marks an active shuffle or repeat mode;
     * controlTint tints the indicators when their mode is off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;

    /**
     * Background of the music controls, set only when the toolbar reports a recommended colour
     * other than -1.
     */
    private int toolbarColor;

    /**
     * audioService comes from the binder in onServiceConnected. serviceBound turns true on
     * connection and false on disconnect or unbind; bindRequested stops onStart and playTrack from
     * issuing a second bindService while the first is pending. onStop clears both flags after
     * unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheBound mirrors the cache connection; audioCacheService stays null until it connects, and
     * the cache actions fall back to startService intents while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Playlist shown in the list. It may be replaced by the instance the service already holds, so
     * the list and the player then share one object and its current index.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Switches that gate the context-menu sound and share items and the toolbar share action; all
     * start true and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flips on each blink tick so the current-time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    //
    // Receivers
    //

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered with broadcastManager: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // State
    //

    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Values the track-info dialog displays. An empty or null value hides that row in
     * onPrepareDialog; trackInfoScrollY is the description scroll offset restored after the dialog
     * is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not fetched again: onPrepareDialog shows empty
     * stream info for it at once. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog should be filled; the dialog's OK and cancel handlers clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showStreamInfo relies on this to touch dialogs whichever thread calls it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * playlistExpandable marks a playlist that the manager loads, expands and saves, rather than
     * one built from resources alone. needRefreshAction keeps the refresh item in the options
     * menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * progressWhenReady records a request to show refresh progress made before the options menu
     * exists; onCreateOptionsMenu honours it. autoPlayPending asks for the first track once the
     * service is ready. retainingConfig turns true in onRetainCustomNonConfigurationInstance and
     * false again in onPause.
     */
    private boolean progressWhenReady;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Display rotation recorded once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshList plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Delivers broadcasts only inside this app's process; all three receivers register through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refresh menu item, null before the options menu is created or when the menu has no refresh
     * action; showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    //
    // Bound service connection
    //

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the code below checks the result of
            // get() for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff below, so at this point the controls reflect
            // whatever the service held when it connected.
            refreshControls();

            if (audioService != null) {
                // A paused track that belongs to this screen resumes the blinking time label
                // straight away.
                if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Hands this screen's playlist to a service that has none, with startIndex 0 and
            // auto-play off so the handoff itself does not start playback.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio238196.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a playlist with the same content, the
                    // activity adopts the service's instance and gives it to the adapter, so the
                    // list and the player share one object. A playlist with different content is
                    // left in the service untouched.
                    if (Audio238196.this.playlist.isSameAs(playlist)) {
                        Audio238196.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index takes precedence over the plain auto-play
                // request, and both are consumed here so refreshList does not start the same track
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Calls setCurrentFile before startLoadAndMerge, naming the shared cache file first
            // and this screen's own cache file second.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238196_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped along with the cache connection.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    //
    // Blinking position text
    //

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the time label between visible and invisible and does nothing until
        // currentTimeView has been looked up. stopBlink stops the timer and leaves the label
        // visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Update progress bar and position text
    //

    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends by itself on pause or stop and refreshControls restarts it. A position of -1 means
        // none; setProgress clamps -1 to the bar's minimum and the label reads 0:00.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title plus a bracket of whichever of artist, album
     * and year exist, then the uri for remote items, wrapped in the listening_to string. Example:
     * title Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). A track without a title
     * falls back to its uri alone; a null item or one with neither gives listening_to around an
     * empty text.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Commas go only between parts that are present, so the bracket never starts
                    // or ends with a separator.
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote tracks add their uri after a space, so the shared text also carries the
                // link.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                s = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Runs the storage-permission step of setting a sound. It records the request code and track
     * index first, so the dialog buttons, onRequestPermissionsResult and onActivityResult can
     * continue or drop the same request. With the permission already granted it calls setAsSound
     * at once and clears the pending values.
     */
    private void requestStoragePermissionFor(final int requestCode, int pendingType) {
        pendingIndex = requestCode;
        this.pendingType = pendingType;
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a yes/no dialog explains first;
            // yes requests the permission with pendingIndex as request code, and no or back clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238196.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingIndex);
                                        break;
                                    default:
                                        pendingIndex = -1;
                                        Audio238196.this.pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingIndex = -1;
                                Audio238196.this.pendingType = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight to the system; the answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code maps to a RingtoneManager type and the
            // sound is assigned now. Any other code does nothing, but the pending values are still
            // cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingIndex = -1;
            this.pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAgeMillis
     * travels as the maximum-age extra; callers pass 0, or 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio238196.PlaylistManager.action.LOAD", null, this,
                Audio238196_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238196_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the stream's status information.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        // Compares with the shared empty instance by reference, so only a real status result fills
        // the status text.
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Puts the stream's current song under the track title after two line separators; with
            // no song title the track title stands alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five lines in order: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year here, so these are emptied and onPrepareDialog
        // hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a stream-info fetch. It may be called from any thread because the dialog work is
     * posted to uiHandler; clearing trackInfoTask and pendingTrack first stops a later
     * onPrepareDialog of the progress dialog from starting the fetch again.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog opens; showingTrackInfo
                    // is set before showDialog so onPrepareDialog fills the fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    // A new result opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service builds for it.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Index recovery runs only when the service already holds a playlist not equal to
        // this.playlist, which callers have already set to loaded; a service without a playlist
        // simply receives the loaded one.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some other playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // Carries the player's position over: first the service's own index, and if
                    // that is -1, out of range or points at a different item in the loaded list,
                    // the index of the service's current item, by item and then by uri. Example:
                    // the service is at index 3 and the loaded list has that track at 5; index 3
                    // fails the comparison, indexOf finds 5 and the loaded list's current index
                    // becomes 5.
                    int playerTrackIndex = servicePlaylist.getCurrentIndex();
                    if (playerTrackIndex == -1 || !loaded.isValidIndex(playerTrackIndex) || (!AudioItem.areSame(loaded.getItem(playerTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            playerTrackIndex = loaded.indexOf(trackItem);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = loaded.indexOfUri(trackItem.uri);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }

                    // An index that could not be found (-1) leaves the loaded list's current index
                    // as it was.
                    if (loaded.isValidIndex(playerTrackIndex)) {
                        loaded.setCurrentIndex(playerTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state so the rows show it.
                loaded.playbackState = audioService.getState();
            }

            // startIndex 0 matches every other handoff in this class.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started elsewhere does not move these controls.
            if (!isPlayingCurrent()) {
                return;
            }

            // The STATE extra must hold the name of an AudioService.PlaybackState constant;
            // valueOf throws for null or any other string.
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // refreshControls re-reads duration and position and restarts the progress
                    // loop, which ends whenever playback is not running.
                    case Playing:
                        refreshControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        // Clears the title unless it already shows no_track, so the stopped screen
                        // reads blank rather than naming the old track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // Shows the now-playing text and the pause button at once, before the player
                    // is ready, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Rows may show per-track state, so every state change rebinds the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates bar and label straight from the broadcast position, using 0 when the
                // extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped
                // blanks the title unless it already shows no_track, matching the Stopped case
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitle(text);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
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
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds one with the same content as the old list, and then the new list is handed
                // to the service below.
                boolean wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap, from preferences or else the old list, and
                // stamped on the loaded list so the saved file does not override the user's
                // choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through a static holder rather than through the
                // intent.
                Playlist loaded = Audio238196_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track onto the new list before refreshList draws
                    // it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back to the JSON file with the modes just applied.
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws controls against the new list and resumes blinking if the service is
                    // paused on it.
                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built anew from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except saving, which the manager does itself
                // because expandPlaylist asks it to save after expanding; controls are not redrawn
                // here.
                boolean wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio238196_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion finished, so the refresh progress is hidden whether or not a playlist
                // arrived.
                hideRefreshItem();
            } else if ("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.BelvoBex.Audio238196.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING is acted on, by
                // hiding the refresh progress.
                String value = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

    }

    //
    // Shuffle and repeat mode
    //

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with themeColor to mark it active;
        // SEQUENTIAL and any other mode reset the drawable and use controlTint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, updates the icon,
     * persists the choice and optionally toasts. Menu callers pass a null message, so only the
     * on-screen toggle shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffles the local order at once when shuffle turns on; turning it off only changes
            // the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the local one; when
                // both are the same adopted instance it was shuffled just above and is not
                // shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously, so the mode is on disk before the method returns.
                ed.putString(PREF_PLAYLIST_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end tinted
     * with themeColor; OFF and any other value use the plain drawable and controlTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first so current playback follows it; the local list, icon and
     * preferences follow, and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument;
     * cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playback is live and the service holds this screen's
     * playlist; otherwise the play button shows. After each call exactly one of the two is
     * visible, once both views exist.
     */
    private void updatePlayControls(boolean playbackLive) {
        boolean shouldBeInPlayState = playbackLive && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(shouldBeInPlayState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(shouldBeInPlayState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package.
     * The user's choice returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
     * continues with the storage step; no or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingType) {
        pendingIndex = requestCode;
        this.pendingType = pendingType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingIndex = -1;
                                Audio238196.this.pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingIndex = -1;
                        Audio238196.this.pendingType = -1;
                    }
                });
    }

    /**
     * A device counts as having telephony unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager leaves the answer true.
     */
    private boolean hasTelephony() {
        boolean deviceHasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            deviceHasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return deviceHasTelephony;
    }

    /**
     * setAsSound refuses to run unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a toast message with the given text.
     * @param text The text to show.
     */
    private void showToast(String text) {
        // Null or empty text is ignored; the Toast is made once with empty text and afterwards
        // only has its text replaced.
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
     * Sets themeColor and controlTint and tints the controls. A color of -1 means take the text
     * colour of the toolbar theme; if that theme attribute is absent, themeColor keeps its
     * previous value. controlTint is then derived from themeColor through the toolbar theme's icon
     * colour, or equals themeColor when no theme is set.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        controlTint = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // An active shuffle or repeat indicator reverts to controlTint here until
        // updateShuffleIcon or updateRepeatIcon runs again.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * @param type One of the values defined in <code>RingtoneManager</code>:
     * <ul><li><code>TYPE_RINGTONE</code></li>
     * <li><code>TYPE_NOTIFICATION</code></li>
     * <li><code>TYPE_ALARM</code></li></ul>
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks run in order, and each failure shows a long toast and stops: no external storage,
        // no valid item, a live stream, or a ringtone on a device without telephony. A passing
        // track is sent to SetRingtoneService with its folder and type; that service reports
        // through broadcasts that SetRingtoneReceiver listens for.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem ri = null;

            if (playlist.isValidIndex(trackIndex)) {
                ri = playlist.getItem(trackIndex);
            }
            if (ri != null) {
                if (ri.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds still go ahead without telephony; only the
                // ringtone type is refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", ri);
                intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
     * Looks the label up lazily and ignores the call if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the track current in the local list, then hands the whole list to the service and
     * sends a play action with the index. An index the adapter cannot resolve stops here, and
     * nothing plays while audioService is null. titleView is nulled so the next setTitle looks it
     * up again; if the service is not bound yet, the same intent binds it and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (serviceBound) {
                refreshControls();
            } else {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Looks the label up lazily and ignores the call if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Takes a String, so it is an overload separate from Activity.setTitle(CharSequence): it
     * writes the track title view and records statusText, leaving the window title alone.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from resource arrays. An empty list carrying folder, modes,
     * source and owner class goes into the manager's static holder first, because the intent only
     * names the arrays and the output file. The manager expands it, saves it since
     * SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED; the refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio238196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238196_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio238196/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio238196_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238196_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238196_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238196_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238196_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238196_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Installs the adapter on first use or swaps its playlist, restores the scroll position, then
     * performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio238196));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only takes over an idle player: a stopped service, or one paused on
                // another playlist. Playback in progress is not interrupted, yet the request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Every mode preference goes through this one private file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, because a missing key defaults to OFF;
     * so the stored preference outranks the playlist's and the service's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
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
     * loadShuffleMode returns null only when getPrefs does, because a missing key defaults to
     * SEQUENTIAL; so the stored preference outranks the playlist's and the service's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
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
     * A stored value that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? RepeatMode.valueOf(prefs.getString(PREF_PLAYLIST_REPEAT_MODE, RepeatMode.OFF.name())): null);
    }

    /**
     * A stored value that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Reads listIndex from the activity's own preferences file, defaulting to the top row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state and current index, in the activity's own preferences file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor ed = prefs.edit();
                    if (ed != null) {
                        ed.putInt("listIndex", listIndex);
                        if (playlist != null) {
                            ed.putString("playerState", playlist.playbackState.name());
                            ed.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        ed.commit();
                    }
                }
            }
        }
    }

    /**
     * Compares by content through isSameAs, so a reloaded copy of the same playlist still counts
     * as the one playing.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view to show progress; before the options menu exists the
     * request is stored in progressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the stored request even when the menu item does not exist yet.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and shows one of two states. With no service or another playlist
     * playing, everything resets to 0:00 and no_track. Otherwise the bar's maximum becomes the
     * duration, the title is filled only if empty or no_track, position and total time are shown
     * (-1 gives 0:00), and the progress loop starts when playing; a service without a track keeps
     * progress 0.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only user drags seek, and only while
                // this screen's playlist is playing, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Button state follows the service's playing flag.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the playlist into the manager's static holder before starting the service, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio238196.PlaylistManager.action.SAVE", null, this, Audio238196_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238196_playlist.json");
        Audio238196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer only once currentTimeView exists, and leaves the label visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    //
    // ItemClickListener implementation
    //

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //
    // ContextMenuListener implementation
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id encodes the action and the item id the track index, which
        // onContextItemSelected reads back. Menu.FIRST + 3 is 1 + 3 = 4, the share case there. The
        // track-info item needs a non-null item, and the ringtone item also needs telephony.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(REQUEST_CODE_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_CODE_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_CODE_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Event tracking
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Toolbar overrides
    //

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
        // Delegates to the shared ActivityHelper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // Activity overrides
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, access is checked again instead of trusting
        // resultCode. If granted and a request is pending, the storage step runs with the same
        // request code and track index; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingIndex != -1 && pendingType != -1) {
                        requestStoragePermissionFor(pendingIndex, pendingType);
                    }
                } else {
                    pendingIndex = -1;
                    pendingType = -1;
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
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes to the
        // superclass, as does any unknown group.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                // Only records the track and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case REQUEST_CODE_RINGTONE:
                // Each sound type asks for write-settings access first where needed, then storage
                // permission; setAsSound runs at the end of that chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4:
                // Share track
                if (shareAllowed) {
                    // Sends a plain-text share of describeTrack's text; with no playlist or no
                    // item a toast shows instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                String appName = LabelFormatter.getLabel(this, appId);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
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

            // Only cacheable, non-live tracks qualify. A play intent for AudioService carries
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist; it is wrapped under a fresh IdGenerator request code so it does not match
            // an earlier PendingIntent. The bound cache service gets it with the download;
            // otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
            case 11:
                // Download to cache and play when ready
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            int uid = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            PendingIntent pendingIntent;
                            Intent intent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238196_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.BelvoBex.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio238196_PlaylistManager.createLoadIntent(this, "Audio238196_playlist.json");
                            PendingIntent loadPi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", loadPi);
                            pendingIntent = PendingIntent.getService(this, uid, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Both groups simply play the row's track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the service plays this playlist and the row is its current
            // track.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean running = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (running) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop acts only when the service plays this playlist and the row is its current
            // track.
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean running = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (running) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // When the row is the current track of this playlist in the service, playback seeks to
            // 0; with a bound cache service the item's stored size is also set to 0. The list
            // redraws if either happened.
            case 18:
                // Reset to the start
                if (audioService != null && playlist != null) {
                    boolean flag = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (flag) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        flag = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            flag = true;
                        }
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads without auto-play, through the bound service or else a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                // Download to cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deletes through the bound service or else a DELETE intent.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item consumed.
        return true;
    }

    /**
     * Wires the controls and list, restores saved state, reads the auto-play extra, obtains the
     * playlist and applies colours. The playlist arrives one of three ways: loaded by the manager
     * when expandable, built synchronously from resources when not, or, while the manager is
     * already loading or expanding, awaited from its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238196_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        //
        // Initialize the recycler view
        //

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, letting it skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = LabelFormatter.getDefaultLabelId(this);
        }

        boolean playlistExistsNow = false;

        //
        // Restore saved state
        //

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved fetch means loadPlaylist below is passed 0 instead of one day.
            if (pendingTrack != null) {
                playlistExistsNow = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restored through setTitle so the title view shows it before the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index starts playback on arrival.
        autoPlayPending = false;

        // A load or expansion already running will broadcast its result, so no new request is made
        // in that case.
        if (!Audio238196_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238196_track_types, R.array.Audio238196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring dialog state passes 0; otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // one day.
                loadPlaylist(showingTrackInfo || playlistExistsNow ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio238196/playlist_30";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(
                        this, R.array.Audio238196_track_files, R.array.Audio238196_track_titles,
                        R.array.Audio238196_track_descriptions, R.array.Audio238196_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can draw it at once; the service receives it
                // when it connects.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // With saved state the flags already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238196_track_types, R.array.Audio238196_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio238196_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }

        // -1 asks applyThemeColor for the toolbar theme's text colour until onToolbarSwatchReady
        // supplies an accent.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated anew each time the dialog is created; onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is saved as
                        // closed and onPrepareDialog stops refilling its view.
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // new one; without a running task nothing else happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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

        // The share action is pinned to the toolbar or removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only when needRefreshAction is set and replays a progress request
        // made before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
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
        AdManager.loadContentAd(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {
        // Cancels the running metadata fetch, then drops the pending track and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Left unhandled so the superclass also sees the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                {
                    // With a loaded track the text is built from the service's now-playing text,
                    // skipped when it equals no_track, plus the uri of a remote current item.
                    // Otherwise the playlist's current item goes through describeTrack, and an
                    // empty result falls back to the app label.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, track);
                        }
                        AudioItem url = audioService.getCurrentItem();
                        if (url != null && url.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += url.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            text = describeTrack(current);
                        }
                    }

                    if (text.length() == 0) {
                        String appName = LabelFormatter.getLabel(this, appId);
                        text = getString(R.string.listening_to, appName);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved whenever the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info dialog only while showingTrackInfo is set. Artist, album, year,
                // stream status and description each show heading, divider and text only when
                // non-empty; the title row shows in every case, with track_has_no_title for an
                // empty title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Scrolls after layout, since the text's height is not known until
                                // the view has been measured.
                                scroller.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that suits the track. A live stream whose uri equals
                // lastBadHtml shows empty stream info at once, and other live streams use
                // StreamInfoTask2. Non-asset tracks use StreamInfoTask on the uri, and assets are
                // opened from the app's assets.
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask2.Listener listener = new Audio238196TrackDownloadListener(this, track);
                            StreamInfoTask2 streamTask2 = new StreamInfoTask2(listener);
                            trackInfoTask = streamTask2;
                            streamTask2.execute(track.uri);
                        } else {
                            showStreamInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new Audio238196TrackInfoLoadedCallback(this, track);
                        if (!track.isAsset()) {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        } else {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String file = track.uri;
                                // Asset paths are prefixed with the playlist folder, e.g. folder
                                // Audio238196/playlist_30 and uri a.mp3 give
                                // Audio238196/playlist_30/a.mp3; an empty folder leaves the uri
                                // unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio238196/playlist_30";
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio238196.this,
                                                    track.title + "\n\n" + getString(R.string.no_metadata_available),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // No track to fetch, for instance after restoring without one, so an error
                    // runnable is posted.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio238196TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatItemID = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatItemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingType holds the track index here. A denied or empty result does nothing, and the
        // pending values are cleared in every case, other request codes included.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingIndex = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED rebuilds from resources, SAVED reloads
        // the file with a one-day maximum age (86,400,000 ms); other statuses leave the list
        // alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks a configuration-change restart; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last known value is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START action unless already bound or a bind is in flight;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            // Guarded only by cacheBound, which turns true once cacheConnection reports the
            // connection.
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the playback receiver for state, text, position, track and error broadcasts;
        // the null check keeps a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelvoBex.Audio238196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelvoBex.Audio238196.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws controls from whatever audioService currently holds; onServiceConnected redraws
        // again once bound.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio238196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds each service and resets its flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten and looked up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
        stopBlink();
    }

    //
    // Toolbar callbacks
    //

    @Override
    protected void onToolbarSwatchReady(int recommendedColor, int accentColor) {
        // -1 means no recommended colour, and the controls keep their background; the accent goes
        // to applyThemeColor, where -1 again means the toolbar theme's text colour.
        if (recommendedColor != -1) {
            toolbarColor = recommendedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's per-item states with files on disk and with the player, off
     * the main thread. owner must be set before execute. The loop checks isCancelled before each
     * item, and the result, true when anything was changed, tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio238196 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            AudioCacheService cacheService = null;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepDownloads = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                cacheService = owner.audioCacheService;
                if (owner.audioService != null) {
                    boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against an empty item
                    // instead of the player's track.
                    AudioItem currentTrack = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = owner.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            boolean isCurrentTrack = audio.isSameAs(currentTrack);
                            if (cacheService.containsItem(url)) {
                                CacheItem ci = cacheService.getCacheItem(url);
                                CacheItem.CacheState state = ci.state;
                                // A cached flag survives only while caching is enabled and the
                                // file still exists; a DOWNLOADED item without the flag gets it
                                // when the file exists, or falls back to NONE.
                                if (ci.cached) {
                                    boolean downloaded = keepDownloads && owner.isCachedFile(ci.fileName);
                                    if (!downloaded) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = keepDownloads && owner.isCachedFile(ci.fileName);
                                    if (downloaded) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // State is read again after the updates above, before the queue
                                // and playback checks.
                                state = ci.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading. A PLAYING or STREAMING state on a row that is not
                                // the current track of this playlist becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audio.isCacheable() && !audio.type.isLiveStream()) {
                                        cacheService.download(audio.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrent || !isCurrentTrack) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other player state the row
                            // is skipped without marking a change.
                            if (playingCurrent && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int limit = owner.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem ci = cacheService.getCacheItem(url);
                                if (ci.cached) {
                                    boolean downloaded = keepDownloads && owner.isCachedFile(ci.fileName);
                                    if (downloaded) {
                                        // Leave it
                                    } else {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = keepDownloads && owner.isCachedFile(ci.fileName);
                                    if (downloaded) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    cacheService = owner.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
