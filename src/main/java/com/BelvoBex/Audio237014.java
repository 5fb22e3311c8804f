/*
 * Shows one playlist as a scrolling track list and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded. The playlist
 * comes from one of two sources. It is either built directly from resource arrays, or, when those
 * arrays mark it as expandable, loaded, expanded and saved by Audio237014_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into the activity's
 * playlist and passes to the service. AudioServiceReceiver and a one-second poller keep the seek
 * bar, time labels, title and play/pause buttons in step with the service. Per-track context menus
 * can set a track as a ringtone, notification or alarm sound (behind a write-settings check, then
 * a storage-permission check), share it, cache it, or open a track-info dialog filled by
 * background tasks. Services and receivers are bound in onStart and released in onStop, and
 * audioService stays null until the first connection arrives.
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
import android.view.ViewGroup;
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
 * Acts as the click listener for the control buttons and as the row-tap and context-menu callback
 * of PlaylistAdapter, so all list and button input lands in this one class.
 */
public class Audio237014 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means unset; onCreate replaces it with LabelFormatter.getDefaultLabelId, and the share
     * paths pass it to LabelFormatter.getLabel for the fallback text.
     */
    int accentColor = -1;

    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; isParentReachable is its only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();
    /**
     * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog; the
     * progress dialog starts a lookup whose result replaces it with the track-info dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built inline; saved across recreation, and it decides whether onRestart reloads and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * recreation under "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    /**
     * Holds a request to show refresh progress made while no menu item existed yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressVisible;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Lazily looked-up views; titleView and seekBar are dropped in onStop, and their setters look
     * them up again on the next use.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Together these hold a sound-assignment request while permissions are sought:
     * pendingPermissionTrack holds the sound type code (1 ringtone, 2 notification, 3 alarm),
     * which also serves as the permission request code, and pendingPermissionType holds the list
     * position; -1 in either means nothing is pending.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by whichever of refreshPlaylistView or the service connection first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is to be played once both the playlist and the service are ready; cleared
     * after that attempt.
     */
    private boolean pendingAutoPlay;
    private AudioCacheService cacheService;
    /**
     * True between cacheServiceConnection's connect callback and its disconnect or onStop, so
     * onStart binds the cache service again only after that.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheCallback;

    /**
     * The running track-info lookup, so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched; parcelled into saved state so a recreated activity forces
     * a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the track-info dialog, captured on save and restored by a posted scrollTo
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog; an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a live stream's uri by isNewTrackHtml; a stream whose uri equals it skips
     * the network lookup and shows empty info. Volatile so a value written on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * it is kept across recreation.
     */
    boolean showingTrackInfo;

    /**
     * One reused Toast, so rapid shuffle or repeat toggles replace the message instead of queueing
     * several.
     */
    private Toast toast = null;
    /**
     * Starting tints that applyToolbarColor replaces from the toolbar theme or the swatch color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and either disconnection or onStop;
     * bindingRequested marks a bind in flight so onStart does not issue a second bindService
     * before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Feature switches that decide which context-menu and options-menu entries appear and which
     * selections are acted on.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStop unregisters
     * each and sets it back to null so onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Visibility phase of the blinking current-time label.
     */
    private boolean blinkState = false;
    /**
     * Created during construction, which runs on the main thread, so posted runnables can touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the lower-cased event name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each tick shows the time label when blinkState is true and hides it when false, then flips
     * the phase, so a paused track's time flashes; stopTimeBlink forces the label visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio237014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // be sure to call the super class.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237014_activity_title);

        // The controls come from a stub; with an inflated id of NO_ID the inflated root keeps the
        // id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewGroup.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is bound only if the layout has it, so a controls layout missing some
        // buttons still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is assumed present. setHasFixedSize tells RecyclerView that adapter content
        // changes do not resize the view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = LabelFormatter.getDefaultLabelId(this);
        }
        boolean needTrackInfo = false;

        // Keys here must match onSaveInstanceState exactly, including "LastBad7Html", or the
        // values silently come back null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation counts as needing track info, which below forces
            // the saved playlist to be reloaded with a maximum age of 0.
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last shown title back, since the title view starts with layout text after
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay is cleared on every creation; only the intent's explicit track index can
        // trigger autoplay from here.
        pendingAutoPlay = false;

        // While the manager is already loading, its reply broadcast will deliver the playlist, so
        // the activity only sets up the menu flags; otherwise it starts the work itself.
        if (!Audio237014_PlaylistManager.isLoading(this)) {
            //If Playlist Manager is not loading, we can intervene.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237014_track_types, R.array.Audio237014_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // With track info shown or pending, the saved playlist is loaded at any age (0
                // ms); otherwise a copy up to one day old is accepted.
                boolean pendingTrackInfo = showingTrackInfo || needTrackInfo;
                loadPlaylistIfStale(pendingTrackInfo? 0L: 86400000L);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four parallel
                // resource arrays under the asset folder, carrying the saved shuffle and repeat
                // modes, and shown at once without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237014/playlist_17";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio237014_track_files, R.array.Audio237014_track_titles,
                        R.array.Audio237014_track_descriptions,
                        R.array.Audio237014_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            //Otherwise the PlaylistManager takes care of playlist loading or expanding.  We just
            //need to set up for playlist-related UI.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237014_track_types,
                        R.array.Audio237014_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion already in progress shows the spinner; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it.
            if (Audio237014_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in the rotation field.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheServiceBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; LocalBroadcastManager delivers
            // only broadcasts sent inside this process.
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
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, which SetRingtoneReceiver accepts without
            // further action.
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager replies; PlaylistManagerReceiver turns them into playlist swaps,
            // re-expansion or hiding the spinner.
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio237014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio237014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting bindingRequested here, together with serviceBound, lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up and its scroll view
        // exists; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        state.putBoolean("NeedRefreshAction", refreshAvailable);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the largest accepted age
     * in milliseconds; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.BelvoBex.Audio237014.PlaylistManager.action.LOAD", null, this,
                Audio237014_PlaylistManager.class);
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237014_playlist.json");
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager. A playlist holding only the folder, modes and
     * owner class is handed over through the static setCurrentPlaylist before the EXPAND request,
     * which carries the four resource array ids and asks for a save afterwards. The application
     * context is used for the intent, and the spinner stays up until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.BelvoBex.Audio237014.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237014/playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237014_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237014_track_files);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237014_track_titles);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237014_track_descriptions);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237014_track_types);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237014_playlist.json");
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its data after
     * that, then restores the saved scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio237014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs both the playlist and the service. It starts a track only when the
        // service is stopped, or paused on a different playlist, so a track that is already
        // playing is never interrupted. Example: autoPlayTrack 3 while the service is paused on
        // this same playlist plays nothing, but still resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            boolean sameAsServicePlaylist;
            if (autoPlayTrack >= 0) {
                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method returns here, so pendingAutoPlay is only
                // cleared after an actual attempt.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Player-wide preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private ones used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loadSavedRepeatMode defaults to OFF when the key is
     * missing, the playlist, service and OFF fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: the saved preference (default SEQUENTIAL), then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE"; valueOf throws if the stored string is not
     * a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's private preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible or the list is empty
     * (the layout manager then reports -1), along with the playlist's playback state name and
     * current index. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is playing from a playlist that isSameAs this activity's
     * playlist; most UI updates and broadcasts are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receives the AudioService once it is bound, through the binder's serviceRef, and reconciles
     * the playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // Assumes the binder is a ServiceBinder; serviceRef may give null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A service already paused on this playlist starts the time blink straight away,
            // because no Paused broadcast will follow.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            //If playlist is loaded already and service is running, adopt service state
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //If service was started with an empty playlist, hand the current one to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    //Adopt the service's playlist, since it may have been reordered.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this path plays the requested track without checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons need the service as a fallback source for the modes, so they are refreshed
            // once it is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and merges this activity's
     * own cache file into it; the service is assumed non-null here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio237014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Moves the playlist cursor to index, then, only when the adapter has an item there and the
     * service is known, gives the service this playlist and sends it a play command for that
     * index. The command goes through startService so playback does not depend on the binding.
     * titleView is cleared so updateControls looks it up again and rewrites the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null? (AudioItem) playlistAdapter.getItem(index): null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                // After onStop the binding is gone but the reference remains, so the service is
                // bound again and the connection callback refreshes the controls; otherwise they
                // are refreshed now.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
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
        // -1 is the default item id, so such items did not come from the row menu.
        int position = item.getItemId();
        //Get the index back from getItemId()
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs write-settings access first; the storage check follows right
            // away, or after the settings screen returns in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // The share text comes from getNowPlayingText; if the label is still empty,
                    // the generic app label is used instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = getNowPlayingText(audioItem);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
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
            }
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // matching lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            // Builds a PendingIntent that plays this track in AudioService with player type 0, the
            // playlist id, the manager prefix and the title when present, plus a nested
            // PendingIntent that reloads the saved playlist. The cache service fires it once the
            // download allows playback. Live streams and items that cannot be cached are skipped.
            case 11: { //Stream and cache
                boolean playbackStarted = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // requests whose intents differ only in extras are not merged into one
                        // PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio237014_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio237014_PlaylistManager.createLoadIntent(
                                this, "Audio237014_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            playbackStarted = true;
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (playbackStarted) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Download only, with no autoplay; the bound service is used when present, otherwise a
            // DOWNLOAD command with AUTOPLAY false.
            case 12: { //Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { //Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { //Play
                //Same as clicking item
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service is playing this playlist and the row is
            // its current track, so a menu opened on another row does nothing.
            case 16: { //Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: { //Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Reset rewinds to 0 when the row is the service's current track and clears the cached
            // size when the cache service is bound; the list is redrawn only if one of these
            // happened.
            case 18: { //Reset
                if (audioService != null && playlist != null) {
                    boolean serviceUpdated = false;
                    //If the service is using our playlist and the track is actionable, inform the service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        serviceUpdated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                            serviceUpdated = true;
                        }
                    }
                    if (serviceUpdated) {
                        //If the service or cache service is changed, update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removal goes through the bound cache service, or through a DELETE command when it is
            // not bound.
            case 19: { //Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Looks up the view lazily and skips the update when the layout has no total-time label.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service is on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up on every call because
     * onStop drops it. With the service on this playlist, the bar's range becomes the track
     * duration, the title is filled when it is missing or still shows "no track", and a -1
     * position or duration shows "0:00". Otherwise every control is reset to idle.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();

                    String timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Starts the one-second poller only while playing; progressUpdater reposts
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. User drags seek immediately on
                // every progress change, but only on this playlist's playback, while the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }
                );
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Redraws the rows so they match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, since a tick may have left it hidden; it does
     * nothing until the time label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last title shown, restored across recreation; several paths compare it with the "no track"
     * string to decide whether to blank or replace it.
     */
    private String statusText;

    /**
     * Records the title even when the view is missing, so it can be restored and compared later.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(track);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, a
     * device without a phone radio, rules out ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Takes the sound type (1 ringtone, 2 notification, 3 alarm) and the row position. With
     * storage permission granted it sets the sound at once and clears the pending request.
     * Otherwise it asks for the permission with the type as request code, first through a yes/no
     * explanation when the system advises one, and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionThenSet(int type, int position) {
        // The type goes into pendingPermissionTrack and the position into pendingPermissionType,
        // matching how onActivityResult and onRequestPermissionsResult read them back.
        pendingPermissionTrack = type;
        pendingPermissionType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionTrack = -1;
            pendingPermissionType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Yes requests the permission under the stored type code; No and
                                // cancel drop the pending request so a later result cannot act on
                                // it.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio237014.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionTrack);
                                    break;
                                }
                                default: {
                                    pendingPermissionTrack = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionTrack = -1;
                            pendingPermissionType = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
            );
        }
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer releases need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /**
     * Stores the pending request and asks for confirmation. Yes opens the system write-settings
     * screen for this package under request code 50, which onActivityResult handles; No or cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int trackType, int trackIndex) {
        pendingPermissionTrack = trackType;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionTrack = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionTrack != -1 && pendingPermissionType != -1) {
                    checkStoragePermissionThenSet(pendingPermissionTrack, pendingPermissionType);
                }
            } else {
                pendingPermissionTrack = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionTrack = -1;
        pendingPermissionType = -1;
    }

    /**
     * Hands the track to SetRingtoneService after a chain of checks, each failure showing its own
     * toast: external storage mounted, a playlist, a valid item, not a live stream, and telephony
     * for ringtones only. Notification and alarm sounds skip the telephony check. The service gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            // Play gives the service this playlist and resumes at the playlist's current index, or
            // 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id ==  R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id ==  R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id ==  R.id.prev) {
            // Prev and next go to the service when it is playing this playlist; otherwise they
            // only move the local cursor and redraw the list, without starting playback.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id ==  R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, then back to OFF. Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and their commas, and adds the
     * uri for remote items; a missing title falls back to the uri alone. The result is always
     * wrapped in the listening_to string. Example: title T, no album, artist A, year Y gives "T
     * (A, Y)", then the listening_to text around it.
     */
    private String getNowPlayingText(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            label += artist;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }
                    label += ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                label = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
     * when its order differs from the local one, or when there is no local one, so a service
     * sharing the very same list is not shuffled twice. The mode is saved under PLAYLIST_MODE, and
     * a null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean hasServiceChanged = shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist));
            if (hasServiceChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint, SEQUENTIAL resets the drawable with
     * the inactive tint, and any other value also gets the inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int iconColor;
        switch (shuffleMode) {
            case SHUFFLE: {
                iconColor = activeIconColor;
                break;
            }
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveIconColor;
                break;
            }
            default: { //Unspecified
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
     * tint, OFF and other values with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int iconColor;
        switch (repeatMode) {
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
                break;
            }
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeIconColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iconColor = activeIconColor;
                break;
            }
            default: { //Unspecified
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of waiting behind it.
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
     * Expands the refresh item's action view when the menu exists; otherwise it sets the flag so
     * onCreateOptionsMenu shows the progress once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    /**
     * Collapses the action view if present, and always clears the flag so a recreated menu does
     * not show the progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by comparing which with
     * BUTTON_POSITIVE; dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes the playlist to the manager through the static setCurrentPlaylist, then asks it to
     * write the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BelvoBex.Audio237014.PlaylistManager.action.SAVE", null, this,
                Audio237014_PlaylistManager.class);
        saveIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237014_playlist.json");
        Audio237014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Takes over the service's playback state for a newly loaded playlist and hands the playlist to the service.
     */
    private void adoptServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkConsistency() runs before the equality checks, so that they see a consistent
                // state.
                Playlist.checkConsistency();
                // When the service's playlist does not equal the current field, the new playlist
                // must still be the same list, or the method leaves the service alone. The
                // service's current index is reused if the new playlist has that very item there;
                // otherwise the item is looked up by identity and then by uri. Example: the
                // service is at index 4 and the new list holds that item at 2, so the new cursor
                // becomes 2.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        //Find the service's current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, so the row
                // icons reflect real playback.
                newPlaylist.playbackState = audioService.getState();
            }
            // Without a service playlist, the new one is handed over directly with no state to
            // copy.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237014_activity_title);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialogInterface, int i) {
                                       showingTrackInfo = false;
                                   }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialogInterface) {
                                       showingTrackInfo = false;
                                   }
                        }).create();
                break;
            }
            // Cancelling the indeterminate progress dialog stops the lookup, forgets the item and
            // removes the dialog, so the next showDialog builds a new one.
            case PROGRESS_DIALOG_ID: {
                ProgressDialog pd;
                dialog = pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView describe = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (describe != null) {
                        describe.setText(trackInfoDescription);
                        describe.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description; a scrollTo made before layout would have no content
                            // to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (describe != null) {
                        describe.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Live streams are queried over the network unless their uri equals lastBadHtml, in
            // which case empty info is shown at once. Asset tracks are read from a file descriptor
            // and other tracks through StreamInfoTask. Each started task is stored in pendingTask
            // so the dialog's cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio237014$16(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback tagListener = new Audio237014$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Path example: folder "Audio237014/playlist_17" with uri "a.mp3" gives
                        // "Audio237014/playlist_17/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Audio237014/playlist_17";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //Show what the playlist itself knows about the track.
                                    removeDialog(PROGRESS_DIALOG_ID);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Audio237014$19 is posted to the handler instead of starting a
            // lookup.
            if (handler != null) {
                handler.post(new Audio237014$19(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // handle item selection
        int itemId = item.getItemId();
        if (itemId ==  R.id.share) {
            String label = "";
            AudioItem audioItem;
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, title);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                label = getNowPlayingText(playlist.getCurrentItem());
            }
            if (label.length() == 0) {
                label = getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(shareIntent);
            processed = true;
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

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
     * sets the content view from a resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Mirrors the service's local broadcasts onto the control bar and the list. Every event is
     * dropped while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!isPlayingPlaylist()) {
                //Ignore updates while our playlist is not the one playing.
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(event)) {
                String stateString = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the bar, stops the blink and blanks the title unless it
                    // already shows "no track".
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing keeps the pause button visible and resets the time, since the
                    // track counts as playing while it loads.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true); //Still "playing" at the moment
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused starts the blink; a later Playing or Stopped state stops it.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                    }
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(event)) {
                // Position updates are applied only while the seek bar is cached; after onStop it
                // stays null until updateControls looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                // An empty text becomes "no track". While the service is stopped and a real title
                // is showing, the new text is replaced by an empty title. Example: stopped with
                // title "T" and text "U" gives "".
                String label = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        label = "";
                    }
                }
                setTrackTitle(label);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(event)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(event)) {
                // Errors replace the title line; a null message leaves the title unchanged.
                String errorMessage =
                        intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with the playback
     * state, reading the activity's fields from a background thread. An item marked cached loses
     * the flag when caching is disabled or its file is missing. A DOWNLOADED item gets the flag
     * when its file exists and is reset to NONE otherwise. With auto-download on, queued items are
     * downloaded, and PLAYING or STREAMING marks left on items that are not current become
     * STOPPED. The result says whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio237014 activity;

        @Override
        protected final Object doInBackground(Object[] dummyParams) {
            boolean needRefresh = false;
            if (playlist != null) {
                if (cacheService != null) {
                    boolean keep = CachePrefs.isCacheEnabled();
                    boolean download = CachePrefs.isAutoDownloadEnabled();
                    if (audioService != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Off this playlist, the current item is AudioItem.empty(), so isSameAs
                        // matches no row and every stale playing mark gets reset.
                        AudioItem currentItem = isCurrentPlaylist? audioService.getCurrentItem():
                                AudioItem.empty();
                        int count = playlist.size();
                        // The loop checks isCancelled on every step, so cancelling in onStop stops
                        // it between items.
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String itemKey = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (cacheService.containsItem(itemKey)) {
                                    CacheItem cacheItem = cacheService.getCacheItem(itemKey);
                                    if (cacheItem.cached) {
                                        boolean isCached = keep && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!isCached) {
                                            cacheService.setItemFlag(itemKey, false);
                                            needRefresh = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = keep && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            //Toggle the flag so any interface widget gets refreshed.
                                            cacheService.setItemFlag(itemKey, true);
                                        } else {
                                            cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (download && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                                // The current track's status then comes from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // unchanged otherwise.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(itemKey,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(itemKey,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        needRefresh = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.PAUSED);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service, only the file checks run; the continue
                        // statements skip the refresh flag for items that are still valid or that
                        // need no change.
                        int count = playlist.size();
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String itemKey = item.uri;
                                if (cacheService.containsItem(itemKey)) {
                                    CacheItem cacheItem = cacheService.getCacheItem(itemKey);
                                    if (cacheItem.cached) {
                                        boolean isCached = keep && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            continue;
                                        }
                                        cacheService.setItemFlag(itemKey, false);
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = keep && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            //Toggle the flag so any interface widget gets refreshed.
                                            cacheService.setItemFlag(itemKey, true);
                                        } else {
                                            cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Polls the service once a second while playing and reposts itself only while isPlaying holds,
     * so the poll stops with playback until updateControls starts it again. A -1 position shows
     * "0:00", and the bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position == -1) {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            } else {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                setCurrentTimeText(timeText);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorDark, int colorLight) {
        if (colorDark != -1) {
            toolbarColor = colorDark;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorLight);
    }

    private int toolbarColor;
    /**
     * Chooses the icon tints. A light color of -1 takes the text color of the toolbar theme, and
     * when the theme attribute is 0 the previous active color is kept. The inactive tint starts
     * equal to the active one and is then derived from the theme's icon color. Buttons, title and
     * times get the active tint, while the shuffle and repeat indicators get the inactive one
     * until their update methods recolor them by mode.
     */
    private void applyToolbarColor(int colorLight) {
        if (colorLight == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                activeIconColor = ThemeUtils.getTextColor(context);
                colorLight = activeIconColor;
            }
        } else {
            activeIconColor = colorLight;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            inactiveIconColor = ThemeUtils.getIconColor(context, activeIconColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(event)) {
                //Nothing to do
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(event)) {
                //Nothing to do
            }
        }
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED swap in the manager's playlist,
     * keeping the user's saved shuffle and repeat modes instead of the stored ones, match it to
     * the service and redraw. NOT_LOADED triggers an expansion. Among error statuses only
     * ERROR_EXPANDING is acted on, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                //Capture sync flag before changing playlist
                boolean copyIntoService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    adoptServiceState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again straight away, storing the modes just
                    // applied to it.
                    savePlaylist();
                    if (copyIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                //Capture sync flag before changing playlist
                boolean copyIntoService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio237014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    adoptServiceState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (copyIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.BelvoBex.Audio237014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
                //Nothing to do
            } else if ("com.BelvoBex.Audio237014.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int rotation = -1;

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri always counts as known, so
     * no lookup starts for it.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Replaces the progress dialog with the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String shoutcastText = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0? item.title +
                                newline + newline + info.getSongTitle(): item.title;
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }
}
