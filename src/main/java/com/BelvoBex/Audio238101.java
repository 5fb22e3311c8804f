/*
 * Runs a music-player screen. A RecyclerView shows the playlist, and a control bar offers play,
 * pause, previous, next, shuffle and repeat buttons plus a seek bar and the elapsed and total
 * times; user actions reach a bound AudioService as action intents passed to startService. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio238101_PlaylistManager, whose results arrive as local broadcasts that
 * replace the shared playlist field and hand it to the service. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so the
 * UI code checks the service and view references for null before each use. Shuffle and repeat
 * modes are kept in SharedPreferences, and each playlist row's context menu can show track info in
 * managed dialogs, set the track as a ringtone, notification or alarm sound after a permission
 * chain, share it, or drive cache downloads.
 */
package com.BelvoBex;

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
 * An activity that handles clicks for its own control buttons and also implements the
 * PlaylistAdapter callbacks for row clicks and row context menus; deprecation warnings are
 * suppressed because it relies on the managed
 * showDialog/onCreateDialog/onPrepareDialog/removeDialog API and on
 * getResources().getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class Audio238101 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static and shared by every instance of this activity; isParentReachable asks it whether this
     * activity can reach its parent, passing this activity and the "material" argument.
     */
    private static AndromoActivity.ActivityHelper themeChecker =
            new AndromoActivity.ActivityHelper();

    /**
     * Index handed to LabelFormatter.getLabel when building share text for the menu share action
     * and the row share action without a usable track description.
     */
    int fallbackIndex = -1;

    /**
     * Kept in a field so that saveScrollPosition and restoreScrollPosition can read and set the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both hold
     * the same tracks, and by the manager's current playlist when a load or expansion is
     * broadcast, so other code must re-read this field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, stored even when no title view exists. It is saved in
     * the instance state and compared with the no_track string to decide whether a title should be
     * refreshed or cleared.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and null until the first connection, so every use is
     * guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the row context-menu actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * A background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The three receivers are created and registered in onStart only while null and are
     * unregistered and nulled in onStop, so each is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A process-local broadcast manager: only senders that go through LocalBroadcastManager inside
     * this app reach the receivers registered on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Views looked up lazily on first use; onStop clears titleView and seekBar so they are found
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested stops onStart from issuing a second bindService while a bind is already
     * outstanding. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress once the item has been found.
     */
    private boolean refreshVisible;
    /**
     * Whether the options menu keeps its refresh item; it is set from playlistExpandable, so only
     * expandable playlists offer a refresh.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than being built
     * directly from resources; onStop and onRestart act on the manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once the service connects
     * or the list is refreshed; both of those paths clear it.
     */
    private boolean playlistRefreshPending;
    /**
     * Flags that gate the matching context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * The item whose track info is being fetched. It is saved as a parcelable, so recreation
     * during a fetch restores it, and it is cleared once the info is shown or the progress dialog
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch (asset, stream or stream-status task); cancelling the progress dialog
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A single Toast that showToast reuses, so quick mode toggles replace the visible message
     * rather than queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Set true when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean retainedInstance;
    /**
     * The visibility that the next blink tick gives to the elapsed-time view.
     */
    private boolean blinkOn = false;

    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so runnables posted from task callbacks update the UI on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. The first of onServiceConnected or
     * refreshList that runs with both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    /**
     * Default tints used until applyTheme resolves them from the toolbar theme or from a toolbar
     * swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * The request code (1 ringtone, 2 notification sound, 3 alarm sound) and the playlist position
     * carried across the permission dialogs and the write-settings screen; both are reset to -1
     * when a flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Text shown by the track info dialog. fillTrackInfo sets it, and it is saved in the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A URL compared by isNewHtml; a live stream whose URI equals it skips the status fetch and
     * gets the basic info. It is restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The refresh menu item, kept only while the menu includes it; null means a progress request
     * has to wait for onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reconciles this screen with the audio service each time the bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder; this cast requires the bound service to return
            // a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist is reconciled, so the seek bar, times
            // and buttons already reflect what the service holds.
            updatePlaybackUi();

            // A paused session on this playlist starts the blinking of the elapsed time, the same
            // way a Paused broadcast does.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(progressBlinker != null)
                    progressBlinker.start();
            }

            // An empty service receives this playlist. A service holding the same tracks replaces
            // this screen's playlist with its own instance so both share one object. A service
            // playing other tracks is left alone.
            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Service has no playlist yet, so hand it this one
                    audioService.setPlaylist(playlist);
                    // The same pair of resets is applied wherever this class hands a playlist to
                    // the service or takes over the service's playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if (samePlaylist) {
                        // Same playlist, so use the service's instance
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance too, so rows read the
                        // index and state that the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A requested AutoPlayTrack takes priority over a pending refresh; both flags are
                // cleared, so refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending) {
                    // Start from the first track if a start was pending
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            // Get current repeat and shuffle modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService keeps its last reference, which lets
            // playTrackAt bind again because serviceBound is false.
            serviceBound = false;
        }
    };

    private TrackInfoLoader cacheItemHandle;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Both service connections depend on the binder being a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The working file is set before the merge starts, so the merge of this activity's own
            // cache file happens with that file in place.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238101_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService is not cleared, but the flag lets onStart bind again.
            cacheBound = false;
            cacheItemHandle = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible. It is started when
     * playback pauses, and resetProgressBlink stops it and forces the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // blinkOn starts false, so the first tick hides the time and the second shows
                    // it; a missing view stops the toggling without error.
                    if(currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE );
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Copies the service position into the seek bar and elapsed label, then schedules itself one
     * second later only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
            if(seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the seek bar still receives it, and
                // ProgressBar clamps it to 0, while the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next run checks audioService and seekBar again, so onStop clearing seekBar
                // also ends the loop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart, since every registration goes
        // through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238101_activity_title);

        // Inflate ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub. setInflatedId(-1) leaves the inflated
        // root with the id from its own layout, which onToolbarSwatchReady then looks up as
        // music_controls.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View replacedView = stub.inflate();
            // Check if Inflation failed
            if(replacedView == null) {
                // Hide the view stub
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this activity as their click listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoActive;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState. A pending
        // track info item counts as active track info, which changes the maximum age passed to
        // loadPlaylist below.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SavedInstance.ShowingTrackInfo);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(SavedInstance.LastBad7Html);
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(SavedInstance.GettingTrackInfo);
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(SavedInstance.TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(SavedInstance.TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(SavedInstance.TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(SavedInstance.TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(SavedInstance.TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(SavedInstance.TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(SavedInstance.TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(SavedInstance.StatusText);
            // The restored title is shown at once instead of waiting for the service to connect.
            if(statusText != null)
                setTrackTitle(statusText);
            // These three flags restore the menu and refresh state so onCreateOptionsMenu can
            // rebuild the refresh item as it was.
            refreshVisible =
                    savedInstanceState.getBoolean(SavedInstance.StartProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(SavedInstance.NeedRefreshAction);
            playlistExpandable =
                    savedInstanceState.getBoolean(SavedInstance.PlaylistIsExpandable);
        }
        else {
            trackInfoActive = false;
        }

        // Check intent's extra parameters
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, which means nothing is played automatically.
        if(intent != null) {
            // Check for track autoplay
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Load/expand Playlist
        playlistRefreshPending = false;
        // A load or build starts here only while the manager is idle; otherwise this screen waits
        // for the manager's broadcast.
        if(!Audio238101_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the playlist must go through the
            // manager.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio238101_track_types,
                            R.array.Audio238101_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day. That value is passed as the maximum age for a saved
                // playlist, while 0 is passed when track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the current shuffle and repeat modes. Its folder is later used as the asset path
                // prefix when track info is read.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio238101/playlist_44";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .fromResources(this,
                                R.array.Audio238101_track_files,
                                R.array.Audio238101_track_titles,
                                R.array.Audio238101_track_descriptions,
                                R.array.Audio238101_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // The adapter is created only after the playlist exists, so its first bind shows
                // the tracks.
                playlist = trackExpander.build();

                // Setup RecyclerView adapter and layout
                refreshList();
            }
        }
        else {
            // On first creation the flags are computed here; after recreation they came from the
            // saved state.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio238101_track_types,
                        R.array.Audio238101_track_files);
                refreshNeeded = playlistExpandable;
            }

            // While the manager is expanding, refresh progress is requested; if the menu does not
            // exist yet, the request is recorded for later.
            if(Audio238101_PlaylistManager.isExpanding(this)) {
                // Indicate expansion and wait for playlist
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(
                R.id.contentAdLayout));

        // Remember the initial display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // Apply the default tint colors
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first and then trimmed, so items that do not apply are removed
        // instead of merely hidden.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar with the share icon when enabled, and
        // removed from the menu when not.
        if(showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a progress request recorded before
        // the menu existed is applied now that the item has been found.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshVisible)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base activity's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // set initial state
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }
        // Handle repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Repeat mode state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int nId = R.id.repeat_mode_off;
                // default falls through to OFF, so an unlisted mode keeps repeat_mode_off checked.
                switch(repeatMode) {
                    default:
                    case OFF:
                    {
                        break;
                    }

                    case ONE_TRACK:
                    {
                        nId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        nId = R.id.repeat_mode_all;
                        break;
                    }
                }

                // Set repeat mode
                MenuItem item = subMenu.findItem(nId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that leave handled false still pass the item on to super.onOptionsItemSelected.
        switch (item.getItemId()) {
            // The share text comes from the service's now-playing text plus the URI of a remote
            // current item, else a description of the playlist's current item, else a label from
            // fallbackIndex. Example: now-playing "X" on a remote item with URI "U" gives
            // listening_to("X") followed by " U".
            case R.id.share: {
                String activityText = "";

                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        activityText = getString(
                                R.string.listening_to, trackTitle);
                    }

                    // Include the URI for remote items
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (activityText.length() > 0)
                            activityText += " ";
                        activityText += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    activityText = describeItem(audioItem);
                }

                if(activityText.length() == 0)
                    activityText = getString(
                            R.string.listening_to, LabelFormatter.getLabel(this, fallbackIndex));

                // An ACTION_SEND intent with plain text, so the system offers any app that accepts
                // shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activityText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The scroll position is saved first, so the rebuilt list returns to the same row when
            // refreshList restores it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows a message.
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so super still receives the item after the
            // mode has been applied.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Without a playlist the repeat entries do nothing and the item goes to super.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The service's stop action is sent through startService; the item counts as handled
            // even when no service is bound.
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return handled ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; each branch matches on the view id.
        if(view == null)
            return;

        int id = view.getId();
        // Hands this playlist to the service and asks it to play the playlist's current index (0
        // when there is no playlist). PLAYER_TYPE 0 matches the value sent when binding.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
        }
        else if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
        }
        else if(id == R.id.prev) {
            // While the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            // Same split as previous; the local advance is marked MANUAL.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, and each change shows a
            // toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat) {
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Returns whatever the shared helper decides for this activity and the "material"
        // argument.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names listed in the activity_000_classes array are given to the base activity
        // as possible parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Bundle keys used by both onSaveInstanceState and onCreate; a saved Bundle stores these
     * string values, so each key must stay distinct from the others.
     */
    static class SavedInstance {
        final static String GettingTrackInfo = "GettingTrackInfo";
        final static String ShowingTrackInfo = "ShowingTrackInfo";
        final static String LastBad7Html = "LastBad7Html";
        final static String TrackInfoTitle = "TrackInfoTitle";
        final static String TrackInfoAlbum = "TrackInfoAlbum";
        final static String TrackInfoArtist = "TrackInfoArtist";
        final static String TrackInfoYear = "TrackInfoYear";
        final static String TrackInfoDescription = "TrackInfoDescription";
        final static String TrackInfoShoutcast = "TrackInfoShoutcast";
        final static String TrackInfoScrollY = "TrackInfoScrollY";
        public static final String StartProgressWhenActionReady =
                "StartProgressWhenActionReady";
        public static final String NeedRefreshAction =
                "NeedRefreshAction";
        public static final String PlaylistIsExpandable =
                "PlaylistIsExpandable";

        static final String StatusText = "StatusText";

    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a preference change takes effect when the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceStartIntent = new Intent(
                    "com.BelvoBex.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra(
                    "com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if(!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver covers state, now-playing text, position, track changes and errors
        // from the service.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Ringtone results from SetRingtoneService are received here.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Every playlist manager outcome, including the save result and errors, is routed to one
        // receiver.
        if(playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On first start audioService is still null, so the controls show the idle state until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding, so a
        // save is never started while it is busy.
        if(playlistExpandable && !Audio238101_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel any running sync task
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio service
        if(serviceBound) {
            // Both bind flags are reset after unbinding, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister the broadcast receivers
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again after a restart, and makes the next progressUpdater run stop.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and leaves the elapsed time visible.
        hideRefreshProgress();
        resetProgressBlink();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist
        if (playlistExpandable) {
            // The ad manager is told about the restart only for expandable playlists, before the
            // manager status is read.
            AdManager.onActivityRestart();

            // Statuses other than EXPANDED and SAVED leave the current playlist in place.
            PlaylistStatus playlistStatus =
                    Audio238101_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                // Expand from scratch
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                // Load saved playlist
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running; onCreate reads a missing key
        // back as null.
        if(pendingTrackInfoItem != null)
            outState.putParcelable(
                    SavedInstance.GettingTrackInfo, pendingTrackInfoItem);

        outState.putString(SavedInstance.LastBad7Html, lastBadHtml);
        outState.putBoolean(SavedInstance.ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and onCreate reads back 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                        scrollView.getScrollY();
                outState.putInt(
                        SavedInstance.TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(SavedInstance.TrackInfoTitle, trackInfoTitle);
        outState.putString(SavedInstance.TrackInfoAlbum, trackInfoAlbum);
        outState.putString(SavedInstance.TrackInfoArtist, trackInfoArtist);
        outState.putString(SavedInstance.TrackInfoYear, trackInfoYear);
        outState.putString(SavedInstance.TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(SavedInstance.TrackInfoDescription, trackInfoDescription);
        // The refresh and expandability flags are saved so onCreate can skip recomputing them
        // while the manager is busy.
        outState.putBoolean(SavedInstance.StartProgressWhenActionReady,
                refreshVisible);
        outState.putBoolean(SavedInstance.NeedRefreshAction,
                refreshNeeded);
        outState.putBoolean(SavedInstance.PlaylistIsExpandable,
                playlistExpandable);

        outState.putString(SavedInstance.StatusText, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshList can restore it later.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * -1 means the active tint is resolved from the toolbar theme's text color; any other value is
     * used as given. Because opaque white is also -1 as an int, it cannot be passed as an explicit
     * tint.
     */
    private void applyTheme(int nDefaultColor) {
        // Resolve the active tint from the toolbar theme unless one is given
        if(nDefaultColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is absent, and activeTint keeps its earlier
            // value.
            if(themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeTint = nDefaultColor;
        }

        // Set inactiveTint to tint based on toolbar theme and activeTint
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            inactiveTint = ThemeUtils.getIconColor(
                    ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Active tint for controls, time and title; inactive tint for the
        // shuffle and repeat indicators
        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if(view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeTint);

        // Elapsed time
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeTint);

        view = (ImageView)findViewById(R.id.prev);
        if(view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if(view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Indicators
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        if(view != null)
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeTint);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // A toolbar color of -1 leaves the control bar background as it is; the tint color is
        // always passed to applyTheme, where -1 again means the theme's own tint.
        if(toolbarColor != -1) {
            // Set the control panel to toolbar background color
            this.toolbarColor = toolbarColor;
            // This lookup finds the control bar because onCreate kept the inflated view's own id.
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null)
                llControls.setBackgroundColor(this.toolbarColor);
        }
        applyTheme(tintColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        // Managed dialogs. Id 3 is an indeterminate progress dialog shown while track info loads,
        // and id 2 is the track info dialog; other ids go to super.
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and discards the managed dialog instead of just hiding it.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog can fill it on
                // every show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. For id 2 it fills the fields; for id 3 it starts the fetch
        // that ends in showTrackInfo.
        if (id == 2) {
            // Each optional field hides its heading, divider line and text together when its value
            // is null or empty, so only fields that have a value show.
            if(showingTrackInfo && trackInfoView != null) {
                // Show track details (title, album, artist, year, shoutcast-data, description)
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title falls back to the track_has_no_title string, so the title row
                    // is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Setup delayed scrolling
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Restoring the scroll is posted so it runs after the pending layout, when
                        // the scroll view has measured its content; it happens only when a
                        // description is present.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The fetch depends on the item. A live stream uses StreamInfoTask2 unless its URI
            // matches lastBadHtml, an asset uses AssetInfoTask, and anything else uses
            // StreamInfoTask. Every branch returns, so the code after this block runs only when no
            // item is pending.
            final AudioItem audioItem = pendingTrackInfoItem;
            if(audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live stream: read the Shoutcast status
                    if(isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        // The callback is built with this activity and the item.
                        StreamInfoTask2.Listener callback = new Audio238101$16(this, audioItem);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The same page failed before, so show the basic info
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    // A stream whose URI matches lastBadHtml skips the network request and shows
                    // the item's own title and description.
                    return;
                }

                pendingTrackInfoItem = audioItem;
                // The same callback serves both the asset path and the stream path below.
                TrackInfoCallback callback = new Audio238101$17(this, audioItem);
                if(audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        // Example: the folder "Audio238101/playlist_44" and the URI "a.mp3" open
                        // "Audio238101/playlist_44/a.mp3"; a null or empty folder opens the URI by
                        // itself.
                        String prefix = playlist != null ? playlist.folder : "Audio238101/playlist_44";

                        String filePath = audioItem.uri;
                        if(prefix != null && !"".equals(prefix))
                            filePath = prefix + "/" + audioItem.uri;
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor, for example when it is missing or stored compressed.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the task and pending item are dropped, and basic info is
                        // shown through the handler; showTrackInfo also closes the progress
                        // dialog.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    return;
                }

                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item pending, the posted runnable shows info for an item set in the
            // meantime, or otherwise runs Audio238101$19 with this activity.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        AudioItem item = pendingTrackInfoItem;
                        if(item != null) {
                            showTrackInfo(item, null);
                        }
                        else {
                            new Audio238101$19(Audio238101.this).run();
                        }
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml. Example: with lastBadHtml "u",
        // "u" gives false, "v" gives true, and null gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task and pending item are cleared at once; the UI work is posted, so it runs on the
        // main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // offset is reset so a new track's info starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the current song and the shoutcast field gains
     * status, listener, peak, maximum and bitrate lines. With null, or the object returned by
     * TrackInfo2.empty() (compared by reference), only the item's title and description are used.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String s0;
        String sCrLf = System.getProperty("line.separator");
        if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Set title
            s0 = trackInfo.getSongTitle();
            // Example: the title "Radio" with the song "Song" gives "Radio", a blank line, then
            // "Song"; an empty song title leaves just "Radio".
            trackInfoTitle = s0.length() > 0 ? item.title + sCrLf + sCrLf + s0 :
                    item.title;

            // Set stream status fields
            String sStatus = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            s0 = sStatus + sCrLf +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + sCrLf +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sCrLf +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sCrLf +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            // Use the item's own metadata
            trackInfoTitle = item.title;
            s0 = "";
        }

        trackInfoShoutcast = s0;
        // Artist, album and year are cleared on every fill, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or a non-empty name; otherwise the service's path for the
        // name must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    // Adopts the service's current track into the given playlist and hands it to the service
    private void expandInto(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds a playlist
        // with other tracks, the method returns without touching it; otherwise the new playlist
        // takes the service's playback state and is handed to the service.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist equals this screen's current one, index matching is
                // skipped and only the state is copied.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it is valid in the new playlist and points
                    // at the same item. Otherwise the current item is searched by identity, then
                    // by URI; when neither finds it, the new playlist keeps its own current index.
                    if(index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Private helper functions
    private static boolean isExternalStorageMounted() {
        return
            Environment.MEDIA_MOUNTED.equals(
                // Do not use 'Environment.getExternalStorageState().equals()' (if NPE will crash)
                Environment.getExternalStorageState());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestStoragePermission(int reqCode, int reqArg) {
        // The code and position are stored first, so the rationale dialog and
        // onRequestPermissionsResult can reach them later.
        pendingRequestCode = reqCode;
        pendingRequestArg = reqArg;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Prompt the user once explanation has been shown
                String message =
                        getString(R.string.file_save_permission_request);
                // Yes starts the system request with the stored code; No or any other button drops
                // the stored request.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio238101.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Without a rationale, the system request starts at once, and its result arrives
                // in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
            // The request is finished asynchronously, so nothing below runs while permission is
            // missing.
            return;
        }

        // Permission already granted, so handle the request directly
        switch (reqCode) {
            case 1: {
                setRingtone(reqArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(reqArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(reqArg, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void requestWriteSettingsPermission(int reqCode, int reqArg) {
        // Stores the request so onActivityResult can continue with the storage step once
        // write-settings access is granted.
        pendingRequestCode = reqCode;
        pendingRequestArg = reqArg;

        // Show the user a dialog with a clickable intent
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch(buttonId) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes opens the system screen for modifying system settings with
                                // request code 50, which onActivityResult listens for.
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI selects which app's setting that screen changes.
                                intent.setData(
                                        Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
        showConfirmDialog(
                message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50 is handled here. If write access now holds and a request is stored, the
        // storage step runs with it; otherwise the stored request is dropped. super receives every
        // code.
        if(requestCode == 50) {
            // WRITE_SETTINGS permission result
            if(canWriteSettings()) {
                // Check code and call storage request with pending arg
                if(pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those passed to requestPermissions; a grant sets the stored position
        // as the matching sound, and a denial does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification sound
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm sound
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // The stored request is cleared for every code, including codes passed to super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private static String getEventName() {
        // Always yields "audio_event": "Audio" is lowercased to "audio" and the suffix is
        // appended.
        return "Audio"
            .toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 write access is treated as granted, so the flow goes straight to the
        // storage permission.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nId;
        // Only the alarm, notification and ringtone types are accepted; any other value throws,
        // which callers avoid by passing one of those constants.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(nId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null)
            return true;   // Default to true if no manager
        // PHONE_TYPE_NONE, as on a device without a phone radio, counts as no phone service; this
        // hides the ringtone entry and blocks setting a ringtone.
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current-playlist slot rather
        // than the intent, so it is set before the service starts.
        Intent intent = new Intent(
                "com.BelvoBex.Audio238101.PlaylistManager.action.SAVE",
                null,
                this,
                Audio238101_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
                "Audio238101_playlist.json");

        Audio238101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // A maximum age of 0 or one day is passed along; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.BelvoBex.Audio238101.PlaylistManager.action.LOAD",
                null,
                this,
                Audio238101_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME",
                "Audio238101_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void resetProgressBlink() {
        // Needs both the blinker and the view; besides stopping the ticks it forces the time
        // visible, since a tick may have left it hidden.
        if(progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service plays this playlist. Example: a
        // service playing another playlist gives isPlaying true but still shows play.
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(
                    R.id.play);
        if(playButton != null)
            playButton.setVisibility(
                    showPause ? View.GONE : View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        // Swap the play and pause buttons
        if(pauseButton != null)
            pauseButton.setVisibility(
                    showPause ? View.VISIBLE : View.GONE);
    }

    private void updatePlaybackUi() {
        // With a service on this playlist, the seek bar is enabled, sized to the duration, filled
        // with the position and times, and listens for user seeks; in every other case the
        // controls reset to the idle state.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && this.isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status is the no_track placeholder, so text set by broadcasts
                    // is kept.
                    if(titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    {
                        int nPos = audioService.getPosition();
                        // A position of -1 shows 0:00 instead of a formatted time; a duration of
                        // -1 is treated the same way below.
                        if (nPos != -1) {
                            seekBar.setProgress(nPos);
                            setCurrentTime(TimeFormatter.format(nPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    {
                        int nDuration = audioService.getDuration();
                        setTotalTime(nDuration != -1 ?
                                TimeFormatter.format(nDuration) : "0:00");
                    }
                    // While the service plays, the one-second polling loop is started.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every refresh. Only user drags seek, and only
                // while the service still plays this playlist; the label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean changedByUser) {
                        if (changedByUser) {
                            if(audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The idle state: disabled seek bar, zeroed times, play button, no_track title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetProgressBlink();

            // Clear item state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState and later
        // refreshes still have it.
        statusText = title;
        if(titleView == null)
            titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        // The view is cached after the first lookup; a missing view simply drops the text.
        // setTotalTime follows the same pattern.
        if(currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private SharedPreferences getPrefs() {
        // A named preference file, so the modes are shared with anything else that opens this
        // name, unlike the scroll helpers, which use getPreferences for this activity only.
        return getSharedPreferences("com.BelvoBex.AudioActivity",
                MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String sIndicatorText) {
        // The local playlist is reshuffled whenever shuffle is turned on.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist is shuffled only when its order differs from this one. If it is
        // the same object, the shuffle above already applied and is not repeated; if it is a
        // separate copy, it gets its own shuffle.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it has this one's order
                boolean changed = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (changed)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persist the shuffle mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefs_edit = prefs.edit();
            if (prefs_edit != null) {
                // The enum name is stored, which loadShuffleMode turns back with valueOf; commit
                // writes synchronously before the toast.
                prefs_edit.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                prefs_edit.commit();
            }
        }

        if(sIndicatorText != null && sIndicatorText.length() > 0)
            showToast(sIndicatorText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String sIndicatorText) {
        // The service is told before the local playlist changes, and the mode is then persisted
        // under REPEAT_MODE.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Persist the repeat mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefs_edit = prefs.edit();
            if (prefs_edit != null) {
                prefs_edit.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                prefs_edit.commit();
            }
        }

        if(sIndicatorText != null && sIndicatorText.length() > 0)
            showToast(sIndicatorText);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins: loadShuffleMode returns SEQUENTIAL when nothing is stored
        // and null only when getPrefs returns null, so the playlist and service fallbacks apply
        // only then.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            // Use the playlist, system state, or default
            shuffleMode = playlist != null ?
                    playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: stored value, then playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            // Use the playlist, system state, or default
            repeatMode = playlist != null ?
                    playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String value = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws an IllegalArgumentException for a stored name that is no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String value = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and applies the active tint; every other mode
            // resets the drawable and dims it.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both in the
            // active tint; OFF shows the repeat icon dimmed. In ALL_TRACKS the second
            // setColorFilter replaces the first, so activeTint is what shows.
            switch (mode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the single Toast gets the new text and is
        // shown again.
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the layout that onCreate's findViewById lookups
        // depend on.
        setContentView(R.layout.audio_main);
    }

    private String describeItem(AudioItem item) {
        // Example: title "T", album "Al", artist "Ar", year "2001" gives "T (Al, Ar, 2001)";
        // artist alone gives "T (Ar)". A remote item appends " " and its URI, and an item with no
        // title uses its URI. The result is always wrapped in listening_to.
        String musicInfo = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                musicInfo = title;
                // Add album, artist, and year, in that order, if available
                if (hasArtist || hasAlbum || hasYear) {
                    musicInfo += " (";
                    if (hasAlbum) {
                        musicInfo += album;
                        if (hasArtist)
                            musicInfo += ", " + artist;
                        if (hasYear)
                            musicInfo += ", " + year;
                    }
                    else if(hasArtist) {
                        musicInfo += artist;
                        if (hasYear)
                            musicInfo += ", " + year;
                    }
                    else if(hasYear)
                        musicInfo += year;
                    musicInfo += ")";
                }
                if(item.isRemote()) {
                    if(musicInfo.length() > 0)
                        musicInfo += " ";
                    musicInfo += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    musicInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, musicInfo);
    }

    /**
     * Background pass over the playlist that reconciles the cache service's entries: cached flags,
     * downloaded and queued items, stale playing states, and the current item's state. It returns
     * whether anything changed, so onPostExecute can redraw; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio238101 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reads the activity's fields from the worker thread; the playlist reference is taken
            // once, but the loops read activity.playlist again.
            Playlist playlist = activity.playlist;
            boolean needDatasetRefresh = false;

            // Sync cache service and playlist's cache status
            if(playlist != null && activity.cacheService != null) {
                boolean prefsPreserveCache = CachePrefs.isCacheEnabled();
                boolean prefsAutoQueue = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check if item is current
                    boolean playlistCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no row matches as current.
                    AudioItem current = playlistCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.containsItem(uri)) {
                                // Sync file and track views for cached item
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uri);
                                // A cached flag survives only when cache preservation is on and
                                // the file still exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if(!(prefsPreserveCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needDatasetRefresh = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when it may be kept and
                                    // its file exists, and is reset to NONE otherwise; either way
                                    // the list needs a redraw.
                                    if(prefsPreserveCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needDatasetRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item can be cached and is not a live stream.
                                if(prefsAutoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistCurrent || !isCurrent)) {
                                    // Only the current item of the playing playlist may keep
                                    // PLAYING or STREAMING; any other row in those states is
                                    // marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needDatasetRefresh = true;
                                }
                            }
                            if (playlistCurrent && isCurrent) {
                                // Mirror the player's state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    needDatasetRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needDatasetRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Sync items in list with cache service items
                    int itemCount = activity.playlist.size();
                    // Without a player, only the cached and downloaded reconciliation runs, and
                    // play states are left untouched.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                // Sync file and track views for cached item
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if(!(prefsPreserveCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needDatasetRefresh = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if(prefsPreserveCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needDatasetRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                // No cache service
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // Boxed, because the raw AsyncTask returns an Object.
            return Boolean.valueOf(needDatasetRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled pass or one without changes leaves the list as
            // it is.
            Boolean needDatasetRefresh = (Boolean)result;

            // Notify dataset changed if cache states were updated
            if(!isCancelled() && needDatasetRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from other playlists are ignored, so only this playlist's session changes
            // this screen.
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
                return;

            // Audio event updates
            if("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or names no PlaybackState.
                final String stateString =
                        intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch(state) {
                    // Update the play/pause buttons
                    case Preparing: {
                        // Preparing shows the pause button, stops any blinking and resets the
                        // elapsed time before a position arrives.
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetProgressBlink();

                        // Reset progress indicators
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // Playing refreshes the whole player, which also restarts the polling
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;
                    }

                    case Paused: {
                        // Paused shows play and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null)
                            progressBlinker.start();
                        break;
                    }

                    case Stopped: {
                        // seekBar may have been cleared by onStop, so it is looked up again. A
                        // real title is blanked, while the no_track placeholder is kept.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();

                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update list state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while the seek bar reference is cleared.
                if(seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            // Status text updates from audio service
            if("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String sNowPlayingText =
                        intent.getStringExtra(
                                "com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is already stopped and a real
                // title shows, the title is blanked instead of showing the new text.
                if(sNowPlayingText == null || sNowPlayingText.length() == 0)
                    sNowPlayingText = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    // Ignore broadcast if state is stopped already and track is set
                    if(statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        sNowPlayingText = "";
                }
                setTrackTitle(sNowPlayingText);
                return;
            }

            if("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String sMsg = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if(sMsg != null)
                    setTrackTitle(sMsg);
                return;
            }
        }
    }

    /**
     * Registered for ringtone success and error broadcasts; it accepts both without changing the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's current playlist with this screen's modes
            // and merge it with the service. NOT_LOADED falls back to a full expansion, and ERROR
            // closes refresh progress only for ERROR_EXPANDING.
            String action = intent.getAction();

            if ("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same tracks as the one shown.
                boolean sameTracks = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio238101_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    // Update UI with playlist
                    Audio238101.this.playlist = playlist;
                    Audio238101.this.playlist.repeatMode = repeatMode;
                    Audio238101.this.playlist.shuffleMode = shuffleMode;

                    // expandInto carries the service's current index over and hands the playlist
                    // to the service when the tracks match.
                    expandInto(Audio238101.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is written back through the manager.
                    savePlaylist();

                    // The service gets the new instance only when it was idle or already on these
                    // tracks, never while it plays something else.
                    if(sameTracks) {
                        // Preserve settings if tracks were not changed
                        audioService.setPlaylist(Audio238101.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Update player to display if loaded track is current
                    updatePlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(progressBlinker != null)
                            progressBlinker.start();
                    }
                }
                return;
            }

            if("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from scratch
                expandPlaylist();
                return;
            }

            if ("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio238101_PlaylistManager.getCurrentPlaylist();

                if(playlist != null) {
                    Audio238101.this.playlist = playlist;
                    Audio238101.this.playlist.repeatMode = repeatMode;
                    Audio238101.this.playlist.shuffleMode = shuffleMode;

                    expandInto(Audio238101.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(sameTracks) {
                        // Preserve settings if tracks were not changed
                        audioService.setPlaylist(Audio238101.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden after every expansion broadcast, even when the manager
                // returned no playlist.
                hideRefreshProgress();
                return;
            }

            if("com.BelvoBex.Audio238101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if("com.BelvoBex.Audio238101.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra(
                        "com.BelvoBex.PlaylistManager.extra.STATUS");
                if(sStatus != null) {
                    // valueOf throws for a status name that is no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type and title reported to the base activity's analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238101_activity_title);
    }

    private void restoreScrollPosition() {
        // Reads the row index written by saveScrollPosition from this activity's own preferences,
        // 0 when none, and jumps to it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveScrollPosition() {
        if(layoutManager != null) {
            // The scroll position is an index into the dataset the layoutManager is showing
            int nPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(nPos == RecyclerView.NO_POSITION)
                nPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", nPos);
                    // The playback state name and current index are also stored when a playlist
                    // exists.
                    if(playlist != null) {
                        edit.putString("playerState",
                                playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void refreshList() {
        // Without the RecyclerView there is nothing to fill or scroll.
        if(recyclerView == null)
            return;

        // specify an adapter
        if(recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context, row-click listener and
            // context-menu listener; later calls only switch its playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio238101));
        }
        else {
            // Refresh content
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        // Auto-play/start any pending item if player has just initialized/started
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(playlistRefreshPending) {
                boolean isPlayingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            else
                return;

            playlistRefreshPending = false;
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast and stops. Example:
        // position 5 in a 3-item playlist shows error_could_not_get_selected_item.
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check for phone service
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // ringtone type; its result comes back to SetRingtoneReceiver.
                    final Intent serviceIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if(position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int position) {
        int groupId;
        int id;
        int order;

        // Each entry's id is the row position and its group id the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
        // position yields an empty menu.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                groupId = 6;
                id = position;
                order = 0;
                contextMenu.add(groupId, id, order, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if(ringtoneEnabled && hasPhoneService()) {
                groupId = 1;
                id = position;
                order = 0;
                contextMenu.add(groupId, id, order, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                groupId = 2;
                id = position;
                order = 0;
                contextMenu.add(groupId, id, order, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                groupId = 3;
                id = position;
                order = 0;
                contextMenu.add(groupId, id, order, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                groupId = 4;
                id = position;
                order = 0;
                contextMenu.add(groupId, id, order, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The item id carries the row position; -1 means there is no row, so the item goes to
        // super.
        if(id == -1) {
            // No position to match
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: {
                if(ringtoneEnabled) {
                    // Get new ringtone
                    if(canWriteSettings()) {
                        requestStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }

            case 2: {
                // Get new notification sound
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }

            case 3: {
                // Get new alarm sound
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }

            case 4:   // Share
                if(shareEnabled) {
                    // Shares the row's description through any app that accepts plain text; a
                    // missing playlist or item shows an error instead.
                    String shareDescription = "";
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            shareDescription = describeItem(audioItem);
                            if(shareDescription.length() == 0) {
                                shareDescription = getString(
                                        R.string.listening_to, LabelFormatter.getLabel(this, fallbackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6: {  // Show track info
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        // The pending item is set before dialog 3 is shown, because
                        // onPrepareDialog for that dialog starts the fetch from it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Download and play
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // PendingIntents built from equal intents stay distinct instead of
                            // replacing one another.
                            int startIntentId = IdGenerator.next();
                            Playlist _playlist = playlist;
                            String itemTitle = audioItem.title;
                            final Intent startIntent =
                                    new Intent(
                                            "com.BelvoBex.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if(_playlist != null)
                                startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", _playlist.id);
                            startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio238101_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty())
                                startIntent.putExtra("com.BelvoBex.extra.TITLE", itemTitle);
                            Intent playlistIntent = Audio238101_PlaylistManager.createLoadIntent(
                                    this, "Audio238101_playlist.json");
                            startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), playlistIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(
                                    this, startIntentId, startIntent, 0);
                            if(startPendingIntent != null) {
                                if(cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false, true, startPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent =
                                            new Intent(
                                                    "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT",
                                            startPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download only: the same download goes through an intent when the
                            // cache service is not bound, with AUTOPLAY false.
                            if (cacheService == null) {
                                final Intent downloadIntent =
                                        new Intent(
                                                "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download
                if(playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both entries play the row and report the event.
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:   // Pause
            {
                if(audioService != null) {
                    if(playlist != null) {
                        boolean isPlayingThisList =
                                playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the current row of the playlist the service
                        // is playing; other rows fall through to return true without effect.
                        if(isPlayingThisList && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Pause
                            final Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 17:   // Stop
            {
                if(audioService != null) {
                    if(playlist != null) {
                        boolean isPlayingThisList =
                                playlist.isSameAs(audioService.getPlaylist());
                        if(isPlayingThisList && playlist.isCurrentIndex(id)) {
                            // Stop
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 18: {
                if(audioService != null) {
                    if (playlist != null) {
                        boolean handled = false;
                        boolean isPlayingThisList =
                                playlist.isSameAs(audioService.getPlaylist());
                        // The current row of the playing list is sought back to 0 and its cached
                        // size zeroed; other rows only have the size zeroed, which needs the cache
                        // service. The list is redrawn only when something was done.
                        if (isPlayingThisList && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                            handled = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            // Update list state
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete item
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound.
                        if(cacheService == null) {
                            // Create an intent to delete from cache service
                            final Intent deleteIntent =
                                    new Intent(
                                            "com.BelvoBex.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown group ids go to super.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void playTrackAt(int position) {
        // The cursor moves even when no service is set, but playback starts only when the adapter
        // has an item at the position and audioService is set.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem  = adapter != null ?
                (AudioItem)adapter.getItem(position) : null;
        if(audioItem != null && audioService != null) {
            // The service receives this playlist before the play intent, so the track index refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing titleView makes the next refresh replace the title with the service's
            // now-playing text.
            titleView = null;

            // Create a new connection if not yet connected
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(
                        startIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                // Setup initial UI for play
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist; otherwise Playlist.isSameAs against the service's
        // playlist decides.
        return audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.BelvoBex.Audio238101.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio238101_PlaylistManager.class);
        // The manager's current playlist is seeded from an expander with this screen's folder,
        // source, modes and owner class before EXPAND starts with the resource array ids; the
        // result returns as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio238101/playlist_44";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio238101_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238101_track_files);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238101_track_titles);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238101_track_descriptions);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238101_track_types);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238101_playlist.json");
        // The manager is asked to save the playlist file after expanding, so the next start can
        // load it instead of expanding again.
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // recorded so onCreateOptionsMenu shows it later.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);
            refreshVisible = false;
        }
        else {
            // Wait for refresh menu button to be created
            refreshVisible = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view if the item exists, and drops any recorded request in
        // every case.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        refreshVisible = false;
    }

}
