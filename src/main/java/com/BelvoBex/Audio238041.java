/*
 * Shows one audio playlist and drives playback through a bound AudioService and a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate, or
 * loaded and expanded by Audio238041_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Both services are bound and the three receivers registered in
 * onStart, and all of them are released again in onStop. Transport buttons, list clicks and
 * context-menu choices become service intents, and service broadcasts update the seek bar, title,
 * times and blink timer. Shuffle and repeat modes persist in shared preferences, while ringtone
 * actions carry the pending choice through permission dialogs in pendingRequestCode and
 * pendingTrackIndex.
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
 * The activity passes itself as the click listener for the transport buttons and as the item and
 * context-menu listener of the PlaylistAdapter it creates, so every user action on the screen
 * lands in one of its own methods.
 */
public class Audio238041 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes. Scroll
     * position, player state and current track go to the activity-private preferences from
     * getPreferences instead, so the two groups live in separate files.
     */
    private static final String PREFS = "com.BelvoBex.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Preference key for the first completely visible row, written on pause and on refresh and
     * read back after every playlist refresh.
     */
    private static final String SCROLL_POSITION = "listIndex";
    /**
     * Instance-state keys for the fields shown in the track info dialog; onSaveInstanceState
     * writes them and onCreate reads them back under the same names.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Context-menu group ids handled in onContextItemSelected next to groups 1 to 4. The menu
     * built in onCreateItemContextMenu adds only groups 1 to 4 and GROUP_TRACK_INFO.
     */
    private static final int ACTION_DOWNLOAD_TRACK = 11;
    private static final int ACTION_QUEUE_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY_TRACK = 14;
    private static final int ACTION_EXPAND_TRACK = 15;
    private static final int ACTION_PAUSE_TRACK = 16;
    private static final int ACTION_STOP_TRACK = 17;
    private static final int ACTION_RESTART_TRACK = 18;
    private static final int ACTION_DELETE_TRACK = 19;
    /**
     * Checked before the group switch in onContextItemSelected, so this value must stay distinct
     * from every other group id used there.
     */
    private static final int GROUP_TRACK_INFO = 6;

    private static final String EMPTY = "";
    private static final String SEPARATOR = ", ";

    /**
     * Asset folder given to the playlist builders. It is also the fallback folder for asset
     * lookups when no playlist exists yet.
     */
    private static final String PLAYLIST_RESOURCE_PATH = "Audio238041/playlist_27";
    /**
     * One file name shared by load, save, expand and the reload intent embedded in downloads, so
     * all of them read and write the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio238041_playlist.json";

    /**
     * Dialog ids for showDialog. Showing DIALOG_TRACK_INFO_PROGRESS starts the info fetch in
     * onPrepareDialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These codes serve three purposes: the runtime-permission request code, the value kept in
     * pendingRequestCode, and the selector for the RingtoneManager type in setSoundForType and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Activity-result code for the system write-settings screen. onActivityResult retries the
     * pending sound request only when this code comes back.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Forms the "package:" URI so the write-settings screen opens for this application.
     */
    private static final String MY_APP_PACKAGE = "com.BelvoBex";

    private static boolean defaultsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarBackgroundColor;
    /**
     * Mirrors the last text passed to setTrackTitle. Several branches compare it with the no_track
     * string to decide whether the title may be overwritten or blanked, and it survives recreation
     * through instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Neither disconnection nor unbinding
     * in onStop clears it, so code that runs after onStop can still reach the earlier instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels it with interruption and drops the reference. The task checks isCancelled on
     * every loop pass and before touching the adapter.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for each new result, saved with
     * the instance and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Dialog text fields filled by setTrackInfo and carried across recreation through the
     * TRACK_INFO_* keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose information is being fetched. It is set before the progress dialog is shown,
     * parcelled into saved state while the fetch runs, and cleared when a result is shown or the
     * fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the stream info task
     * and shows empty info straight away. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded by the playlist manager. This flag decides
     * between manager-driven loading and building the playlist directly in onCreate, and it gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. It is
     * consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration instance is retained and cleared again on every pause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view acts as the refresh spinner. It stays null until the options
     * menu exists, and also when needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can replay
     * it. It is saved with the instance state.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu. It is true only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds a playlist that isSameAs this one,
     * the service's instance replaces it, so both sides share a single current index and state.
     */
    private Playlist playlist;
    private TrackInfoLoader infoDialogTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id for the fallback share label. It is resolved once in onCreate; -1 means
     * not resolved yet.
     */
    int defaultNameRes = -1;
    /**
     * Pending sound request and its track index, with -1 meaning nothing pending. They carry the
     * user's choice across the rationale dialog, the runtime-permission callback and the
     * write-settings activity, and every terminal path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid mode toggles replace the text of the one toast instead of
     * queuing new ones.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for enabled indicators. applyToolbarColor overwrites it
     * from the toolbar theme or from the swatch text colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators whose mode is off. applyToolbarColor derives it from the theme icon
     * colour, falling back to activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound records a live connection, and bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed.
     */
    private boolean shareOnActionBar = true;
    /**
     * Toggled on each blink tick, so the current-time label alternates between hidden and shown.
     */
    private boolean blinkState = false;
    /**
     * A no-argument Handler is tied to the looper of the constructing thread, which is the main
     * thread for an activity. Runnables posted from background callbacks therefore touch views on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * played once, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService instance and reconciles playlists. If the service holds a
     * non-empty playlist that isSameAs ours, the activity adopts the service's copy. If the
     * service holds a different non-empty playlist, it is left alone. If the service holds
     * nothing, ours is handed over. After that, any pending autoplay request is honoured.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The instance is read through the binder's reference, so it may be null. The null
            // checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before reconciliation so the seek bar, buttons and title show the service's
            // state as soon as the connection is up.
            updatePlaybackUi();
            isSeekDebugEnabled();
            // Resumes the blinking time label when the service is already paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSameAs(activePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = activePlaylist;
                        // startIndex is reset to 0, and autoplay is switched off because
                        // isAutoPlayEnabled always returns false, each time a playlist is handed
                        // to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // Copy the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // This runs whether or not the service was playing another playlist, because
                // playTrack hands our playlist to the service. A launch request wins over
                // autoPlayFirst, and both are consumed; for example, AutoPlayTrack=3 plays track 3
                // and then sets autoPlayTrack to -1, so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the last instance, and bindRequested
            // stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and starts loading its data. Disconnection clears the flag and
     * the dialog task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set first, then the service is asked to load and merge the cache
            // file prefixed with this activity's name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238041_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoDialogTask = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips the visibility of the current-time label: the first tick after start hides
     * it and the next shows it again. stopBlinking forces it visible so it never stays hidden
     * after blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Polls the service about once a second while playing. It re-posts itself only when isPlaying
     * is true, so it stops on its own when playback stops or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known. The progress bar clamps the -1 to its
                    // minimum, and the label shows "0:00" instead of a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    private static boolean isPlaybackUiRefreshEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    /**
     * Always false. The playlist hand-over in onServiceConnected therefore always tells the
     * service that autoplay is off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Lower-cases the type label, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes milliseconds; for example, 65000 is passed to TimeFormatter for the m:ss label.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text as title plus a parenthesised list of whichever of album, artist and year
     * are non-empty. For example, title "Song", empty album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". A remote item gets its uri appended only when it has a title. Without a
     * title, the uri alone is used. The result is always wrapped in the listening_to format, even
     * for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        StringBuilder nowPlayingText = new StringBuilder();
        if (item != null) {
            // Start with the title
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText.append(title);
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Put parentheses/comma separator around details
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                if (includeAlbum || includeArtist || includeYear) {
                    nowPlayingText.append(" (");
                    if (includeAlbum) {
                        nowPlayingText.append(album);
                        if (includeArtist) {
                            nowPlayingText.append(SEPARATOR);
                            nowPlayingText.append(artist);
                        }
                        if (includeYear) {
                            nowPlayingText.append(SEPARATOR);
                            nowPlayingText.append(year);
                        }
                    } else if (includeArtist) {
                        nowPlayingText.append(artist);
                        if (includeYear) {
                            nowPlayingText.append(SEPARATOR);
                            nowPlayingText.append(year);
                        }
                    } else if (includeYear) {
                        nowPlayingText.append(year);
                    }
                    nowPlayingText.append(")");
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText.append(" ");
                    }
                    nowPlayingText.append(item.uri);
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText.toString());
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" variant name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the choice, then checks storage permission. When permission is missing, it either
     * shows a rationale dialog whose yes button requests the permission, or requests it directly;
     * the answer arrives in onRequestPermissionsResult. When permission is already held, it sets
     * the sound at once and clears the pending fields.
     */
    private void setSoundForType(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check if we have write permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pending field rather than the parameter, so the
                                    // request code returned to onRequestPermissionsResult is
                                    // whatever is pending when the user taps yes.
                                    ActivityCompat.requestPermissions(
                                        Audio238041.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first result is checked, because each request asks for a single permission. The
     * pending fields are cleared on every path, including the default, so a denied request forgets
     * the chosen track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case PERMISSIONS_REQUEST_SET_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning from the write-settings screen, the pending request is retried through
     * setSoundForType, which then runs the storage-permission check. For example, choosing alarm
     * for track 2 goes requestWriteSettings(3, 2), then the settings screen, then
     * setSoundForType(3, 2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Retry the action
                    setSoundForType(pendingRequestCode, pendingTrackIndex);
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
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * it should accept. Replies arrive as the local broadcasts PlaylistManagerReceiver listens
     * for.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.BelvoBex.Audio238041.PlaylistManager.action.LOAD", null,
            this, Audio238041_PlaylistManager.class);
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Null or empty text is ignored. The single toast is created with empty text and then updated,
     * so a new message replaces the one on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, EMPTY, Toast.LENGTH_SHORT);
            }
            // Show the new toast message
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means "take the text colour from the toolbar theme"; if the theme
     * attribute is missing, activeColor keeps its previous value. Transport buttons and time texts
     * get the active tint, and the shuffle and repeat indicators start with the inactive tint
     * until updateIndicators recolours them by mode.
     */
    private void applyToolbarColor(int asIs) {
        if (asIs == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                asIs = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = asIs;
            }
        } else {
            activeColor = asIs;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and,
     * for ringtones only, telephony present. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist items = playlist;
            if (items != null) {
                AudioItem item = null;
                if (items.isValidIndex(trackIndex)) {
                    item = items.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony still accepts notification and alarm sounds; only
                    // the ringtone type is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", items.folder);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot set sounds because no storage is available
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException; the callers here pass only those three.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * The write-settings permission exists only from API 23. Older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the choice and asks for confirmation. Yes opens the system write-settings screen for
     * this package, with the result arriving in onActivityResult. No or cancel clears the pending
     * fields.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User agreed, so take them to Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + MY_APP_PACKAGE));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts. Both outcomes are received
     * and left without a visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                // Errors are ignored
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync and refresh the views, and hand the playlist to the
     * service if it was playing ours. NOT_LOADED falls back to expanding, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist active = audioService.getPlaylist();
                    // Computed before the playlist field is replaced. A service holding no
                    // playlist counts as playing this one, so the fresh playlist is handed to it.
                    isPlayingThisPlaylist = (active == null || active.isSameAs(playlist));
                }
                // Modes are read before the swap so the incoming playlist takes the stored modes
                // instead of the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist items = Audio238041_PlaylistManager.getCurrentPlaylist();
                if (items != null) {
                    playlist = items;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Save the new state
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        // Reached only when audioService is non-null, because
                        // isPlayingThisPlaylist starts false and becomes true only inside the null
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiRefreshEnabled();
                    updatePlaybackUi();
                    isSeekDebugEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Must start from scratch and expand our array-based resources
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist active = audioService.getPlaylist();
                    isPlayingThisPlaylist = (active == null || active.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist items = Audio238041_PlaylistManager.getCurrentPlaylist();
                if (items != null) {
                    playlist = items;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
            } else if (!"com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelvoBex.Audio238041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * activity's playlist; otherwise every broadcast is dropped. Each branch returns after
     * handling its action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // Preparing zeroes the bar and shows the service's text. Stopped resets the bar.
                // Playing rebuilds the whole playback UI. Paused shows the play button and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already reads no_track, so a
                        // stopped player shows an empty title rather than the last track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackUiRefreshEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Service-pushed position in milliseconds; it moves the bar and the time label in the
            // same way progressUpdater does.
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isSeekDebugEnabled();
                return;
            }
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped, and while the title is not already no_track, is replaced with an empty
                // string, which keeps a stopped player's title blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED has no branch. For ERROR, the service's message replaces the title
            // when present.
            if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Lines up the service's playlist with the given one
    private void syncServicePlaylist(Playlist nextPlaylist) {
        // Hands nextPlaylist to the service while keeping the service's current track. When the
        // service's playlist is another instance that isSameAs nextPlaylist, the service's index
        // is kept if it still points at the service's current item. Otherwise the item is searched
        // for by identity, then by uri. For example, if the service is on index 4 playing uri X
        // and nextPlaylist has X at index 2, index 2 becomes current. A service playlist that is
        // not the same list causes an early return with no hand-over.
        if (audioService != null && nextPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkConsistency();
                // Callers pass the field itself after assigning it, so this compares the service's
                // playlist with the incoming one.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSameAs(nextPlaylist)) {
                        // Leave the mismatched playlists alone
                        return;
                    }
                    int newIndex = activePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !nextPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(nextPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = nextPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                // Cannot find the identical object, find the url only.
                                newIndex = nextPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (nextPlaylist.isValidIndex(newIndex)) {
                        nextPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so rows drawn from the new playlist show
                // playing or paused correctly.
                nextPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which installs the new one there.
            audioService.setPlaylist(nextPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode makes valueOf throw. Null
     * is returned only if no preferences object exists.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored mode wins. Only when nothing could be loaded does it fall back to the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the missing-key default and PLAYLIST_MODE
     * as the key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * SHUFFLE only switches to the active tint and keeps the current drawable. Every other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (mode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Reads both modes through their getters, so the persisted values decide the icons.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffles the activity's playlist and the service's playlist. The service's list is shuffled
     * again only when there is no activity playlist or its order differs from the one just
     * produced. The mode is committed synchronously, and an empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nextPlaylist = null;
        if (audioService != null) {
            nextPlaylist = audioService.getPlaylist();
        }
        if (nextPlaylist != null) {
            nextPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !nextPlaylist.hasSameOrder(playlist)) {
                    nextPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first so a track playing right now follows the new mode; the activity
     * playlist, indicator and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through
     * setCurrentPlaylist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BelvoBex.Audio238041.PlaylistManager.action.SAVE", null,
            this, Audio238041_PlaylistManager.class);
        saveIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio238041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With real info, which is checked by reference against TrackInfo2.empty(), the title becomes
     * the item title, two line breaks, then the song title when there is one. The shoutcast text
     * lists, one per line: online or offline status, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are always emptied, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String EOL = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + EOL + EOL + trackInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(EOL)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(EOL)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(EOL)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(EOL)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = EMPTY;
        }
        trackShoutcast = shoutcast;
        trackArtist = EMPTY;
        trackAlbum = EMPTY;
        trackYear = EMPTY;
        trackDescription = item.description;
    }

    /**
     * Can be called from task callbacks, so the work is posted to the main-thread handler. The
     * task and item are cleared first, so the progress dialog's cancel listener has nothing left
     * to cancel. The posted step removes the progress dialog, fills the fields, resets the scroll
     * offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise the service resolves
     * the name to a path, and the file's presence on disk decides.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with what the service is
     * playing. It returns true when any entry changed, and onPostExecute then redraws the rows.
     * The activity field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio238041 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist playlist = activity.playlist;
            boolean found = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, current becomes the empty item,
                    // so no track here can match it.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameAs(current);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged entry loses its flag when caching is off or its file
                                // is gone. For example, a flagged track whose file was deleted is
                                // unflagged and marks the run as changed.
                                if (cacheItem.cached) {
                                    if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !matches)) {
                                    // Not actually playing any more
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged.
                            if (playingThisPlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled; playback statuses
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return found;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean found) {
            // The rows are redrawn only if something changed and the task was not cancelled, so a
            // cancelled run never touches the views.
            if (!isCancelled() && found && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null uri counts as not new, so a live stream without a uri gets empty info instead of a
     * fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Binds both services with BIND_AUTO_CREATE, which creates them if needed. It then registers
     * the three receivers with LocalBroadcastManager, so only in-process local broadcasts arrive.
     * Each registration is guarded by its field being null, and onStop unregisters and nulls them
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The audio bind uses the START action with player type 0; connection results arrive
            // in audioConnection.
            Intent audioIntent = new Intent("com.BelvoBex.audio.action.START", null,
                this, AudioService.class);
            audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any new connection completes, so it uses whatever audioService holds,
        // possibly the instance kept from before the last onStop.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are touched. EXPANDED triggers a fresh expand, SAVED reloads when
     * older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238041_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload it if it is older than one day
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll row and track state are written on every pause, so they survive the process
        // being killed in the background.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless a save is already running, the cache
     * task is cancelled, both services are unbound, and all three receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio238041_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends progressUpdater's loop. Nulling trackTitleView makes the next
        // updatePlaybackUi look the view up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The info task is cancelled and the service reference dropped only here; onStop leaves
     * audioService set.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the row saved by saveScrollPosition from the activity-private preferences, defaulting
     * to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible. It also stores
     * the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == RecyclerView.NO_POSITION) {
            scrollPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SCROLL_POSITION, scrollPosition);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fetch in progress, the dialog contents and the refresh flags under the keys
     * onCreate reads. The dialog's scroll offset is taken from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollV = trackInfoView.findViewById(R.id.scrollview);
            if (scrollV != null) {
                trackInfoScrollY = scrollV.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged. The text colour goes to
     * applyToolbarColor, where -1 means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout toolbarBottomLevel = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarBottomLevel != null) {
                toolbarBottomLevel.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty. For the progress dialog, starts the fetch that suits the pending item. This
     * runs on every showDialog call, while onCreateDialog runs only once per id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank
                    // header.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Restore the scroll position once the layout is done
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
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
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams use StreamInfoTask2 unless the uri matches lastBadHtml. Assets use
            // AssetInfoTask on an asset file descriptor. Everything else uses StreamInfoTask. With
            // no pending item, an error runnable is posted instead.
            final AudioItem playlistItem = trackInfoItem;
            if (playlistItem != null) {
                if (playlistItem.type.isLiveStream()) {
                    if (isNewHtml(playlistItem.uri)) {
                        trackInfoItem = playlistItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio238041DownloadListener(this, playlistItem));
                        infoTask = task;
                        task.execute(new String[]{playlistItem.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml goes straight to the result
                    // dialog with empty info.
                    showTrackInfo(playlistItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = playlistItem;
                TrackInfoCallback listener = new Audio238041TrackInfoCallback(this, playlistItem);
                if (playlistItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = playlistItem.uri;
                        // The asset path is folder plus "/" plus uri; for example, uri "a.mp3"
                        // with no playlist gives "Audio238041/playlist_27/a.mp3". A playlist whose
                        // folder is null or empty uses the uri alone.
                        String folderName = playlist != null ? playlist.folder : PLAYLIST_RESOURCE_PATH;
                        String realPath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(realPath)});
                        return;
                    } catch (IOException eex) {
                        eex.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(playlistItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{playlistItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio238041ErrorRunnable(this));
            }
        }
    }

    /**
     * Each id's dialog is built once and reused. The info dialog's OK and cancel handlers clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // The task must be cancelled if the dialog is cancelled
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                // The progress dialog is removed instead of kept, so the next
                                // showDialog builds it fresh and onPrepareDialog starts a new
                                // fetch.
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Ringtone actions require the external storage state to be MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists, the request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a stop that arrives before the menu
     * exists cancels an earlier start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Publishes an empty playlist shell carrying the folder, modes and owner class, then sends the
     * resource array ids to the manager and asks it to save after expanding. The result returns as
     * an EXPANDED or ERROR broadcast. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.BelvoBex.Audio238041.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio238041_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_RESOURCE_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio238041_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio238041_track_files);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio238041_track_titles);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio238041_track_descriptions);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio238041_track_types);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The service broadcasts the result
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with the activity as both of its listeners, and
     * afterwards only swaps the playlist. A pending autoplay then starts only when the service is
     * stopped, or paused on another playlist, so it never interrupts this playlist. Either way the
     * request is consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio238041));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch index or autoPlayFirst, nothing else is done.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Marks the track current, looks the item up through the adapter and hands the playlist to the
     * service with autoplay off. It then sends the play action with the index; if the adapter or
     * service is missing, nothing is sent. When the service is not bound, the same intent is also
     * used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);

            // Forces updatePlaybackUi to rewrite the title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looks the seek bar up again on every call. With the service playing this playlist, the bar,
     * times and title are filled from the service, and progressUpdater is started while playing.
     * For example, a position of 65000 ms sets progress to 65000. Otherwise every control is reset
     * and the title shows no_track.
     */
    private void updatePlaybackUi() {
        String timeStamp;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view has not been cached yet, or when
                    // the status is empty or no_track. This keeps error messages and blanked
                    // titles in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeStamp = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTime(timeStamp);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. It seeks only for user drags while
                // this playlist is playing, but it updates the time label for any user drag.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                            // Seek only when the user moves the bar
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar b) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar b) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive state: the bar is disabled, both times read "0:00", blinking stops and the
            // rows are redrawn.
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
        }
    }

    /**
     * Exactly one of play and pause is visible. A service playing a different playlist counts as
     * not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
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

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Runs only once currentTimeView has been looked up. The label is forced visible so a stop
     * during the hidden phase still leaves it shown.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Identity is decided by Playlist.isSameAs, not by reference, so a reloaded copy of the same
     * list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they move the local index and redraw the rows. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.play:
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            int offset = 0;
            if (playlist != null) {
                offset = playlist.getCurrentIndex();
            }
            audioIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", offset);
            audioIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

            startService(audioIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.pause:
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
            break;
        case R.id.stop:
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
            break;
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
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
                default:
                    break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The order matters. broadcastManager must exist before onStart registers receivers, and the
     * controls stub must be inflated before the buttons are looked up. Saved state is restored
     * before the load decision because it decides how old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238041_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout,
            // which onToolbarSwatchReady looks up later.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        if (defaultNameRes == -1) {
            defaultNameRes = LabelFormatter.getDefaultLabelId(this);
        }

        // True when the info dialog was showing or a fetch was under way before recreation; in
        // both cases the saved playlist is reloaded regardless of age.
        boolean restoringTrackInfo;
        if (inState != null) {
            restoringTrackInfo = inState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = inState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = inState.getString(TRACK_INFO_TITLE);
            trackAlbum = inState.getString(TRACK_INFO_ALBUM);
            trackArtist = inState.getString(TRACK_INFO_ARTIST);
            trackYear = inState.getString(TRACK_INFO_YEAR);
            trackShoutcast = inState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = inState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefresh = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file, while a fixed one is built straight from the resource arrays and shown. When
        // the manager is loading, a fresh start only recomputes the expandable flags, and the
        // spinner resumes if an expand is running.
        if (!Audio238041_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio238041_track_types,
                R.array.Audio238041_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload at once when track info is being shown, otherwise only if older than one day
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_RESOURCE_PATH;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio238041_track_files,
                    R.array.Audio238041_track_titles,
                    R.array.Audio238041_track_descriptions,
                    R.array.Audio238041_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (inState == null) {
                // The chained assignment gives needRefresh the same value as playlistExpandable.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238041_track_types,
                    R.array.Audio238041_track_files);
            }
            if (Audio238041_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived text colour until the toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Pins the share item when configured and keeps the refresh item only for expandable
     * playlists. A spinner start requested earlier is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes, in order, from the service's now-playing text (unless it is no_track) plus
     * a remote uri, then from the playlist's current item, then from the default label. The
     * shuffle items leave processed false, so the result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String theStatus = audioService.getNowPlayingText();
                if (theStatus != null && theStatus.length() > 0
                        && !theStatus.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, theStatus);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultNameRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            processed = true;
            break;
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        // The scroll row is saved first so the rebuilt list reopens at the same place.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            processed = true;
            break;
        default:
            break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches each stored mode before the menu is shown; unknown repeat
     * modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int modeId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int itemId) {
        // Negative ids are ignored; others are playlist indexes passed straight to playTrack.
        if (itemId < 0) {
            return;
        }

        playTrack(itemId);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id selects the action. The ringtone
     * entry appears only on devices with telephony, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the superclass. Track info stores the item and shows the progress
     * dialog, which starts the fetch. Ringtone, notification and alarm first check write-settings
     * access and route through requestWriteSettings when it is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemId);
                if (playlistItem != null) {
                    trackInfoItem = playlistItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundForType(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        // We need to request access to write settings
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundForType(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundForType(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem active = playlist.getItem(itemId);
                        if (active != null) {
                            // getNowPlayingText always returns the listening_to format, so the
                            // share text is built from the item itself.
                            String shareText = getNowPlayingText(active);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for the downloaded track and wraps it in a PendingIntent. Each
            // wrap gets a fresh IdGenerator request code so an earlier wrapper with the same
            // target is not reused. A second PendingIntent for a playlist load lets the service
            // reload the playlist before playing. The download goes to the bound cache service, or
            // through a DOWNLOAD intent with autoplay when the service is not bound.
            case ACTION_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        // Plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio238041_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio238041_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as a download, but without autoplay, so the track is only queued or
            // fetched.
            case ACTION_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            case ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case ACTION_PLAY_TRACK:
            case ACTION_EXPAND_TRACK:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case ACTION_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ACTION_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and the cached size is reset. For any
            // other track, only the size is reset, and only when the cache service is bound. The
            // rows are redrawn when either path ran.
            case ACTION_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case ACTION_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteFromCache(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when a guard stopped the
        // action.
        return true;
    }
}
