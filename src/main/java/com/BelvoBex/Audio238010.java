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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's
 * item-click and context-menu listener, so every user action on the list lands in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Audio238010 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must stay
     * identical on both sides or the restored value silently becomes null, false or zero.
     */
    private static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
    private static final String STATE_KEY_REFRESH_PLAYLIST = "NeedRefreshAction";
    private static final String STATE_KEY_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Name of the private preferences file that holds the shuffle and repeat modes; REPEAT_MODE
     * and PLAYLIST_MODE store enum names that getSavedRepeatMode and getSavedShuffleMode turn back
     * into enums with valueOf.
     */
    private static final String PLAYER_PREFS = "com.BelvoBex.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean initialized = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Theme colors
    private int accentColor = -536870913;
    /**
     * Starts with the same value as accentColor and is replaced by applyToolbarColors, which may
     * derive a separate icon tint from the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * Background colour last handed to onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarSwatch;

    // Shared preferences key for storing list position and state
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * These keys live in the activity's own getPreferences file, not in PLAYER_PREFS;
     * saveListState writes them and restoreListPosition reads the list index back.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's local broadcasts registered in onStart; runs on the main
         * thread, so it can touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // state, position and text from another playlist never overwrite these controls.
            if (!isPlayingPlaylist()) return;
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the service must send an exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A track is loading: show its title, switch to the pause button, stop any
                    // paused-state blinking and reset the seek bar and time label to zero.
                    case Preparing:
                        // If we have an audio service then update display
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track text, so
                    // that text survives while other leftover titles are cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the current position on screen and makes the time label blink
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redraws every row after a state change so the rows can show the new playback
                // state; recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateControls sets from getDuration, so it can be written to the bar
                    // without scaling.
                    int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string; a real text that arrives
                // while the service is stopped is blanked, matching the Stopped case above, unless
                // the no-track text is already showing.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; the next now-playing text or state change
                // replaces them.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's results; the loaded or expanded playlist itself is not
         * in the intent but is fetched from the manager's static current playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced: true when the service has no playlist
                // or holds one matching the old playlist, which tells whether the service should
                // be switched to the new one.
                boolean audioMatchesPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Read before replacing the playlist so the saved or current modes are copied onto
                // the new playlist instead of whatever modes it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the current list of tracks
                Playlist nextPlaylist = Audio238010_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist, list and controls untouched.
                if (nextPlaylist != null)
                {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Maps the service's current track onto the new playlist and hands the
                    // playlist to the service when it is bound.
                    transferPlaybackState(playlist);
                    refreshList();
                    updateModeIndicators();
                    // And save it back
                    savePlaylist();
                    if (audioMatchesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Each hand-over to the service also resets startIndex to 0, as every
                        // other place in this class that calls setPlaylist does.
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Re-arms the blinking time label because updateControls stops it in its idle
                    // path.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            } else if ("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found nothing usable falls back to building the playlist from the
                // resource arrays through the manager.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, but no save here: the expand request
                // already asks the manager to save after expanding.
                boolean audioMatchesPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the current list of tracks
                Playlist nextPlaylist = Audio238010_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null)
                {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (audioMatchesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh spinner whether or not a playlist was returned, so a finished
                // expand never leaves it running.
                stopRefreshAnimation();
            } else if ("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.BelvoBex.Audio238010.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is read with the manager's extra prefix, not the broadcast
                // prefix; valueOf throws on a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only a failed expand stops the spinner; other error statuses leave the
                        // screen as it is.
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

    /**
     * Rotation read in onCreate from the default display; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once, when the service connects or the list is refreshed, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the track resources describe a playlist that needs expanding by the manager; decides
     * whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate
     * clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Mirror of the title text, kept even when the title view is missing; it is saved in the
     * Bundle and compared with the no-track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Content of the track-info dialog: the inflated view from onCreateDialog and the strings that
     * onPrepareDialog copies into it; all of them survive recreation through the Bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and onSaveInstanceState
     * only reads the scroll position while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a Parcelable so a
     * recreated activity knows a fetch was in progress and loads with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The fetch task currently running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * URL compared by hasNewHtml; a live stream whose URL equals it skips the network fetch and
     * shows empty info. Volatile so the value written by one thread is visible to readers on
     * another.
     */
    volatile String lastBadHtml;

    // UI stuff
    private SeekBar seekBar;
    /**
     * View references found lazily by the setter helpers; onStop drops trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so posted Runnables run on the UI thread even
     * when results arrive from background tasks.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blink timer applies on its next tick; it flips every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Switches for the context-menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them, so a disabled entry is neither offered nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Service state
    private AudioService audioService;
    /**
     * serviceBindRequested guards the gap between bindService and onServiceConnected, so onStart
     * and playTrackAt do not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; several context
     * actions use audioCacheService directly and fall back to service intents when it is null.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheStatusUpdater;

    // Other receiver-related stuff
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled in onStop if present.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Label id passed to LabelFormatter.getLabel for the share text when nothing better can be
     * built.
     */
    int shareFallbackId = -1;
    /**
     * The ringtone request code (1 to 3) and track index waiting for a permission answer; -1 means
     * nothing is waiting, and every outcome, grant, refusal or cancel, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the refresh spinner should be shown but could not be started because the menu
     * item did not exist yet; onCreateOptionsMenu starts it later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean refreshNeeded;
    /**
     * The menu's refresh item, or null when the menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list; it may be the same instance the service plays after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection to the audio service; on connect it reconciles this screen's playlist with the
     * service's before any pending auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, and its get() result is checked below
            // before any use of audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons match the service
            // before the playlists are compared.
            updateControls();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service already plays the same playlist, the screen adopts the
                    // service's instance so current index and state shown are exactly the
                    // service's, and the adapter switches to it too.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // A service with no playlist, or an empty one, receives this screen's
                    // playlist; auto-play stays off so nothing starts until a track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent takes priority over a pending refresh
                // start, and both requests are consumed here so they fire only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending)
                {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // Modes may come from the service when no preferences or playlist exist, so the
            // indicators are redrawn after connecting.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Once connected, the cache service is told which cache file is current and starts
            // loading and merging this activity's saved cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238010_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Drops the status updater along with the connection.
            cacheBound = false;
            cacheStatusUpdater = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time label between visible and invisible; stopTimeBlink
        // stops the timer and forces the label visible so it never stays hidden.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position while playing; it reposts itself every 1000 ms only while
     * isPlaying is true, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar receives -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item, formatted through the listening_to string. With title "Song",
     * artist "A" and year "1999" the title part is "Song (A, 1999)"; album "B" alone gives "Song
     * (B)"; year alone gives "Song (1999)". An item with no title uses its uri, and one with
     * neither gives an empty text inside the format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Details are joined with ", " in the order artist, album, year, and the
                    // opening bracket is written only when at least one of them exists.
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum)
                    {
                        if (hasYear) details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items also carry their address: "Song (A)" becomes "Song (A) " followed
                // by the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request once external storage may be written. The request code and track
     * index are stored first so onRequestPermissionsResult and the rationale dialog can finish the
     * job. Granted: the action runs at once; rationale needed: a yes/no dialog comes first;
     * otherwise the system permission prompt is shown directly.
     */
    private void runAudioWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    // Yes asks the system with the stored request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // meant; no clears the waiting request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238010.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The rationale path ends here; the permission result arrives later in
                // onRequestPermissionsResult.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3
        // to 4 (alarm sound), matching getRingtoneTypeName; unknown codes do nothing.
        switch (requestCode)
        {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.BelvoBex.Audio238010.PlaylistManager.action.LOAD", null, this,
                Audio238010_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238010_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info strings from an item and optional stream metadata. The empty marker is
     * compared by reference, so only the exact TrackInfo2.empty() instance counts as "no
     * metadata". Artist, album and year are always cleared, which hides those dialog rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        String shoutcastText;
        if ((metadata != null) && (metadata != TrackInfo2.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title from the stream, the dialog title is the item title, a blank line,
            // then the song title; otherwise just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Stream statistics become one line each: online or offline status (non-zero status
            // counts as online), current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result entry point for the track-info loaders. The task and pending item are cleared at once
     * so a save during the hand-off cannot restart the fetch; the dialog work is posted to the UI
     * thread, closing the progress dialog, filling the fields and opening the info dialog scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain icon in the indicator colour; SHUFFLE keeps the current icon
     * and tints it with the accent; any other mode resets icon and tint and returns before the
     * shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, persists it
     * and optionally shows a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from this screen's;
            // when both are the same instance, the shuffle above already applied and a second call
            // would reorder it again.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the mode is on disk before the next getShuffleMode reads
        // it.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so only button taps show a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator colour, ONE_TRACK the repeat-one icon in
     * the accent colour, and ALL_TRACKS the plain icon in the accent colour; the final tint call
     * sets the colour for these three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is handed to the service through setRepeatMode rather than by editing
     * the service's playlist directly; the local playlist, indicator and preferences are then
     * updated the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Yes and no share one click listener, which tells them apart by the which argument; back or a
     * tap outside goes to the cancel listener, so callers must reset their pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service plays this screen's
     * playlist; exactly one of the two buttons is visible afterwards, and the lookups are cached
     * for later calls.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service maps the path to a file location whose existence is checked on disk.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * With lastBadHtml still null, any non-null url counts as new.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings, then opens the system screen for this
     * package with request code 50; onActivityResult checks the permission again and continues
     * with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void transferPlaybackState(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist; a service with no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service's playlist equals the one currently shown, the index mapping is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A service playing an unrelated playlist keeps it: returning here also
                        // skips the setPlaylist call below.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it points at the same item in the new
                    // playlist; otherwise the item is searched by identity and then by uri.
                    // Example: service at index 3 on track X, new playlist has X at index 5, so
                    // index becomes 5.
                    if ((index == -1) || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // If no match is found the index stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are dropped; the single Toast is created on first use.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. An argument of -1 means the accent colour is taken from the text
     * colour of the toolbar_theme style; if that attribute is missing the previous accentColor
     * stays. The indicator colour starts equal to the accent and is replaced by the theme's icon
     * colour when the style exists.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int accentStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (accentStyleId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentStyleId));
                this.accentColor = accentColor;
            }
        } else
        {
            this.accentColor = accentColor;
        }
        indicatorColor = this.accentColor;
        int indicatorStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (indicatorStyleId != 0)
        {
            indicatorColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, indicatorStyleId), this.accentColor);
        }
        // Play, pause, previous, next, title and both time labels use the accent colour; only the
        // shuffle and repeat indicators use indicatorColor.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackInfoText = (TextView) findViewById(R.id.track_title);
        if (trackInfoText != null) trackInfoText.setTextColor(this.accentColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(this.accentColor);
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(this.accentColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for type 1, the device has telephony; each failure shows a
     * long toast. Success starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time label up on first use and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current even when it cannot be played; playback starts only if the
     * adapter has an item there and the service is bound. The service receives the playlist and a
     * play intent carrying the track index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 are valid; anything else, such as request code 3 passed by mistake,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no-track comparisons still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expand through the playlist manager. A placeholder playlist with the folder,
     * current modes and owner class is installed as the manager's current playlist first; the
     * intent then passes the ids of the file, title, description and type arrays and asks for a
     * save afterwards. The spinner starts at once or as soon as the menu exists.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.BelvoBex.Audio238010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238010_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238010/playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238010_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238010_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238010_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238010_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238010_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238010_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list, creating the adapter on first use, and scrolls to the
     * saved position. With the service bound it then handles a pending auto-play track or refresh
     * start.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio238010));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track is played only when the service is stopped, or paused on a
                // different playlist, so active playback of another track is not interrupted; the
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Without a pending refresh there is nothing to start, and the method returns
                // before clearing the flag.
                if (!playlistRefreshPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    /**
     * A stored mode wins; because the read supplies OFF as the default, the fallbacks to the
     * playlist, the service and finally OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListState, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, for example an
     * empty list; the playback state name and current index are stored too when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The main gate for the controls and receivers: true only when the service is bound, a
     * playlist is shown and the service's playlist is the same as it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime check exists for writing settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE, as on
     * Wi-Fi-only tablets, hides the ringtone entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner starts now and the flag is cleared; otherwise the
     * flag is set so onCreateOptionsMenu starts it once the menu is built, as happens when
     * onCreate expands a playlist before the menu exists.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Safe to call without a menu item; it always clears the deferred-start flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up on every call because onStop
     * drops it. When the service plays this playlist the bar is enabled, sized to the duration and
     * filled with the position; otherwise every control is reset to the idle, no-track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown or shows the no-track text, so
                    // an error or broadcast text already on screen is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Polling starts only while playing; progressUpdater keeps rescheduling itself
                    // as long as that holds.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The save intent carries only the file name, so the playlist to save is handed over through
     * the manager's static current playlist first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.BelvoBex.Audio238010.PlaylistManager.action.SAVE", null, this,
                Audio238010_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238010_playlist.json");
        Audio238010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs the current-time label to have been looked up; otherwise the timer is left as it is.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Negative indices are ignored; any other index is played through playTrackAt.
     */
    @Override
    public void onItemClick(int itemIndex)
    {
        if (itemIndex < 0) return;
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu; each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected reads back. Group 6 is offered only for
     * a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemIndex))
            {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm all ask for the write-settings permission first
                // when it is missing; after it is granted onActivityResult continues with the
                // storage permission check.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runAudioWithPermission(1, itemIndex);
                        } else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runAudioWithPermission(2, itemIndex);
                        } else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runAudioWithPermission(3, itemIndex);
                        } else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Builds share text from the chosen track, falling back to the label text when the
                // built text is empty; the share activity starts only when an intent was built.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, LabelFormatter.getLabel(this, shareFallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Remembers the item and opens the progress dialog; onPrepareDialog case 3 then
                // starts the fetch for pendingItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done. The play intent
                // carries the track index, playlist id, manager prefix, optional title and a
                // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
                // request code from IdGenerator so the system does not merge them with earlier
                // ones.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio238010_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio238010_PlaylistManager.createLoadIntent(this,
                                    "Audio238010_playlist.json");
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // Uses the bound cache service directly when it exists; otherwise
                                // the same download is requested through a DOWNLOAD intent with
                                // the autoplay extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(cacheItem.uri, false, true, autoplayIntent);
                                } else
                                {
                                    Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, through the bound service when present or a
                // DOWNLOAD intent otherwise.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(itemIndex);
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else
                            {
                                audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem cancelItem = playlist.getItem(itemIndex);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean found = playlist.isSameAs(audioService.getPlaylist());
                        if (found && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean found = playlist.isSameAs(audioService.getPlaylist());
                        if (found && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the cached size is reset to 0;
                // for any other track only the size is reset, and only while the cache service is
                // bound. The list redraws when either happened.
                case 18:
                {
                    boolean updated = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean found = playlist.isSameAs(audioService.getPlaylist());
                        if (found && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String itemUrl = playlist.getItemUri(itemIndex);
                                audioCacheService.setItemSize(itemUrl, 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null)
                        {
                            String itemUrl = playlist.getItemUri(itemIndex);
                            audioCacheService.setItemSize(itemUrl, 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the track from the cache, directly through the bound service or with a
                // DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(itemIndex);
                        if (deleteItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            } else
                            {
                                audioCacheService.deleteFromCache(deleteItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the selection as handled, even when a guard stopped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. The permission is checked directly instead of
     * trusting resultCode; when granted and a request is waiting it continues with the storage
     * step, otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    runAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons; play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
            // Play hands the service this playlist and asks for its current index, or 0 without a
            // playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service plays this playlist it moves the track; otherwise only the local
            // selection moves and the list redraws, without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the stored mode, and shows a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
        }
    }

    /**
     * Sets up views, restores saved dialog and refresh state, reads the auto-play request and then
     * chooses how the playlist is obtained; binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238010_activity_title);
        // Inflates the music controls into the stub; with View.NO_ID the inflated root keeps the
        // id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControls.inflate();
            if (inflatedMusicControls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; later code calls recyclerView methods without null
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_KEY_WAITING_FOR_TRACK_INFO);
            // A saved pending item means a track-info fetch was under way when the activity was
            // destroyed.
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_ANIMATION);
            refreshNeeded = savedInstanceState.getBoolean(STATE_KEY_REFRESH_PLAYLIST);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_EXPANDABLE_PLAYLIST);
        }
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the extra is absent, meaning no track should start automatically.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // Unless the manager is already loading, the source is decided now: an expandable playlist
        // is loaded through the manager, any other is built on the spot.
        if (!Audio238010_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238010_track_types,
                    R.array.Audio238010_track_files);
            if (playlistExpandable)
            {
                // The playlist needs to be expanded
                refreshNeeded = true;
                // A maximum age of 0 is passed while a track-info dialog is showing or pending;
                // otherwise 86400000 milliseconds (24 hours).
                loadPlaylist((showingTrackInfo || gettingTrackInfo ? 0L : 86400000L));
            } else
            {
                // Build the playlist directly from the track resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four resource arrays with the current modes, then
                // shown at once without the manager.
                expander.folder = "Audio238010/playlist_41";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio238010_track_files,
                        R.array.Audio238010_track_titles, R.array.Audio238010_track_descriptions,
                        R.array.Audio238010_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else
        {
            // The playlist was already saved.
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is recomputed; after recreation the Bundle
                // values stay. The loading result will arrive through PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238010_track_types, R.array.Audio238010_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio238010_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog; both are filled in
     * onPrepareDialog, which runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Track info dialog
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog while track info is fetched
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next request
                // builds and prepares it fresh; with no running task the cancel has no further
                // effect.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * spinner that was deferred while the menu did not exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class overload, which supplies the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running track-info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options handled here report true; the shuffle items do not set the flag, so their result
     * comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when it has a track, adding the uri for
            // remote items, for example the listening_to text for "Song" followed by a space and
            // the uri. Without a service track it builds text from the playlist's current item,
            // and an empty result falls back to the label.
            case R.id.share:
                String shareNowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        shareNowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareNowPlayingText.length() > 0) shareNowPlayingText += " ";
                        shareNowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareNowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareNowPlayingText.length() == 0)
                {
                    shareNowPlayingText = getString(R.string.listening_to, LabelFormatter.getLabel(this, shareFallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareNowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Fills the info dialog only while it is meant to be shown; each section's heading,
            // divider and text appear together when its text is non-empty and are hidden together
            // otherwise.
            case 2:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View metadataItem = trackInfoView.findViewById(R.id.artist_heading);
                    View metadataItemLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView metadataItemText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.VISIBLE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.VISIBLE);
                        if (metadataItemText != null)
                        {
                            metadataItemText.setText(trackInfoArtist);
                            metadataItemText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.GONE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.GONE);
                        if (metadataItemText != null) metadataItemText.setVisibility(View.GONE);
                    }
                    metadataItem = trackInfoView.findViewById(R.id.album_heading);
                    metadataItemLine = trackInfoView.findViewById(R.id.album_line);
                    metadataItemText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.VISIBLE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.VISIBLE);
                        if (metadataItemText != null)
                        {
                            metadataItemText.setText(trackInfoAlbum);
                            metadataItemText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.GONE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.GONE);
                        if (metadataItemText != null) metadataItemText.setVisibility(View.GONE);
                    }
                    metadataItem = trackInfoView.findViewById(R.id.year_heading);
                    metadataItemLine = trackInfoView.findViewById(R.id.year_line);
                    metadataItemText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.VISIBLE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.VISIBLE);
                        if (metadataItemText != null)
                        {
                            metadataItemText.setText(trackInfoYear);
                            metadataItemText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.GONE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.GONE);
                        if (metadataItemText != null) metadataItemText.setVisibility(View.GONE);
                    }
                    metadataItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    metadataItemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    metadataItemText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.VISIBLE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.VISIBLE);
                        if (metadataItemText != null)
                        {
                            metadataItemText.setText(trackInfoShoutcast);
                            metadataItemText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.GONE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.GONE);
                        if (metadataItemText != null) metadataItemText.setVisibility(View.GONE);
                    }
                    metadataItem = trackInfoView.findViewById(R.id.description_heading);
                    metadataItemLine = trackInfoView.findViewById(R.id.description_line);
                    metadataItemText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.VISIBLE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.VISIBLE);
                        if (metadataItemText != null)
                        {
                            metadataItemText.setText(trackInfoDescription);
                            metadataItemText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting the scroll lets the text be laid out first, so a scroll
                                // position restored after rotation can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (metadataItem != null) metadataItem.setVisibility(View.GONE);
                        if (metadataItemLine != null) metadataItemLine.setVisibility(View.GONE);
                        if (metadataItemText != null) metadataItemText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for the pending item. Live streams use StreamInfoTask2 unless their
            // URL matches lastBadHtml, which shows empty info at once; bundled assets are read
            // through an AssetFileDescriptor; other items use StreamInfoTask on their uri.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask2.Listener callback = new Audio238010TrackInfoDownloadListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        } else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else
                    {
                        pendingItem = item;
                        TrackInfoCallback trackInfoResultsCallback = new Audio238010TrackInfoLoadedCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoResultsCallback);
                            metadataTask = assetTask;
                            try
                            {
                                String url = item.uri;
                                String playlistFolder = (playlist != null) ? playlist.folder : "Audio238010/playlist_41";
                                // Asset paths are the playlist folder plus the uri, for example
                                // "Audio238010/playlist_41" and "track.mp3" give
                                // "Audio238010/playlist_41/track.mp3"; a null or empty folder
                                // leaves the uri alone.
                                String path = (playlistFolder != null) && !"".equals(playlistFolder)
                                        ? playlistFolder + "/" + url : url;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            StreamInfoTask remoteTask = new StreamInfoTask(trackInfoResultsCallback);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else
                {
                    // Showing the progress dialog with no pending item hands over to the error
                    // task on the UI thread.
                    if (handler != null)
                    {
                        handler.post(new Audio238010TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request codes 1 to 3 map to ringtone types 1, 2 and 4 for the stored track index. An empty
     * result array, as when the request is interrupted, does nothing, and the waiting request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 4);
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
     * Stores the list position and playback state each time the screen loses focus.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
     * SAVED reloads the file with a maximum age of 86400000 milliseconds (24 hours).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio238010_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves dialog and refresh state for recreation; the scroll position is read from the live
     * view only while the info dialog is showing, and the key is not written otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_KEY_WAITING_FOR_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_START_PROGRESS_ANIMATION, refreshInProgress);
        outState.putBoolean(STATE_KEY_REFRESH_PLAYLIST, refreshNeeded);
        outState.putBoolean(STATE_KEY_EXPANDABLE_PLAYLIST, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers the three
     * local receivers and refreshes the controls, which show the idle state until the service
     * connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the media service if not already
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheBound)
        {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds both services, unregisters the receivers and drops cached views;
     * clearing serviceBindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio238010_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTimeBlink();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the accent colour is applied in
     * any case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor)
    {
        if (swatch != -1)
        {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the current playback for each playlist item; it returns true when any record changed so
     * onPostExecute redraws the list. The activity field must be set before execution.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio238010 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean needsUpdate = false;
            Playlist thisPlaylist = activity.playlist;
            if ((thisPlaylist != null) && (activity.audioCacheService != null))
            {
                // A cached flag is kept only when CachePrefs.isCacheEnabled() is true and the file
                // exists; automatic download of queued items depends on the second setting.
                boolean autoDeleteEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current one, and isPlaying stays false for the whole pass.
                    AudioItem currentItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so a cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isActive = item.isSameAs(currentItem);
                            // If the item is in the cache service then update its cache state
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // If the item is flagged then make sure the file exists.
                                // If the file doesn't exist then clear the flag.
                                if (cacheItem.cached)
                                {
                                    // A flagged item whose file is gone, or whose cache setting is
                                    // off, loses its flag.
                                    if (!(autoDeleteEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                    // Is the item declared to be downloaded?
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item with a file on disk is flagged as cached;
                                    // without the file its state is reset to NONE.
                                    if (autoDeleteEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        // It isn't there so clear the cache state
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when automatic download is on
                                // and the item is cacheable and not a live stream.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming state left on an item that is not the
                                    // service's active track is changed to STOPPED.
                                    if (!isPlaying || !isActive)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The active item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state the item is skipped.
                            if (isPlaying && isActive)
                            {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    state = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                needsUpdate = true;
                            }
                        }
                    }
                } else
                {
                    // Without an audio service only the file checks run; no playback states are
                    // touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // If the item is in the cache service then update its cache state
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // If the item is flagged then make sure the file exists.
                                // If the file doesn't exist then clear the flag.
                                if (cacheItem.cached)
                                {
                                    // A flagged item whose file still exists is left as it is.
                                    if (autoDeleteEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                    // Is the item declared to be downloaded?
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (autoDeleteEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        // It isn't there so clear the cache state
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // If the task wasn't cancelled then update the entire view
            if (!isCancelled() && result && (activity.recyclerView != null))
            {
                // Redraws every row once, after all records are reconciled, and only when the task
                // finished uncancelled with changes and the list still exists.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Supplies the layout the base activity installs as its content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
