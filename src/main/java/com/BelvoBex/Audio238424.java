/*
 * Shows one audio playlist with player controls and keeps that screen in step with a background
 * playback service and a download cache service. onCreate builds the playlist from resource arrays
 * or asks the playlist manager service to load or expand it. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters in reverse. Once
 * the playback service connects, its saved playlist is reconciled with the activity's playlist and
 * any pending auto-play is started. State, position, title and playlist broadcasts then drive the
 * seek bar, buttons and list. Row context menus set ringtones after a chain of permission steps,
 * share, cache or delete tracks, and open a track info dialog filled by background metadata tasks.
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
 * Acts as the click listener for every control button and as the adapter's row-click and
 * context-menu listener, so taps on a row arrive in onItemClick and long presses build their menu
 * in onCreateItemContextMenu.
 */
public class Audio238424 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu group ids: the group says which action was picked and the menu item id carries
     * the playlist position. The ringtone, notification and alarm groups (1 to 3) also serve as
     * runtime permission request codes, so onRequestPermissionsResult can map a result back to its
     * action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_AFTER_CACHING = 11;
    private static final int MENU_GROUP_CACHE_ITEM = 12;
    private static final int MENU_GROUP_KILL_CACHE = 13;
    private static final int MENU_GROUP_PLAY_CACHED_ITEM = 14;
    private static final int MENU_GROUP_PLAY_CACHED_ITEM_IN_CAST = 15;
    private static final int MENU_GROUP_PAUSE_CAST_ITEM = 16;
    private static final int MENU_GROUP_STOP_CAST_ITEM = 17;
    private static final int MENU_GROUP_STOP_AND_DELETE_CACHED_ITEM = 18;
    private static final int MENU_GROUP_DELETE_CACHED_ITEM = 19;

    /**
     * Dialog ids for showDialog. DIALOG_INFO_PROGRESS is shown first while metadata is fetched,
     * and showTrackInfo removes it and shows DIALOG_INFO with the results.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Save the pending menu ID because we need to ask the user for permission
    // to write to the settings, and this may require two calls to the
    // permissions check callback.
    private int pendingType = -1;
    /**
     * A value of -1 in pendingType or pendingPosition means no action is waiting; every outcome of
     * the permission chain resets both to -1.
     */
    private int pendingPosition = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * -1 until onCreate replaces it with LabelFormatter.getDefaultLabelId; it is later passed to
     * LabelFormatter.getLabel to build share text when a track yields none.
     */
    int fallbackColor = -1;

    /**
     * One Toast is created lazily and reused by showToast, so quick repeated mode changes replace
     * the message instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls; playback buttons
     * and time labels use activeColor, while the shuffle and repeat indicators use inactiveColor
     * when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private static boolean firstRun = true;

    private AudioService audioService;
    /**
     * Set in the connection callback; serviceBindRequested is set as soon as bindService is
     * called, so onStart does not bind a second time while a bind is still in flight. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the row context menu and the share action; each is checked both when
     * the menu is built and again when an item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareShownInBar = true;

    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toggled by the blinker on each tick to flash the current time label while playback is
     * paused.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to reach the UI.
     */
    private final Handler handler = new Handler();

    // The URL of the last stream whose metadata could not be retrieved.
    volatile String lastBadUrl;

    // The text currently shown as the track title.
    private String statusText;

    // The info for the dialog we might be showing on the screen.
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog; onSaveInstanceState stores them and onCreate reads them
     * back, so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's text, read from the live dialog when state is saved and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is active. It is
     * saved as "GettingTrackInfo", and onCreate treats a restored value as a track info dialog in
     * progress.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Replaced as a whole when the manager broadcasts a loaded or expanded playlist, and when the
     * connected service already holds a matching one.
     */
    private Playlist playlist;

    private ImageButton playButton;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton pauseButton;

    /**
     * Local broadcasts stay inside this process; all three receivers are registered through it.
     */
    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * first visible row.
     */
    protected RecyclerView trackList;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * These views are found lazily by id; onStop nulls titleView and seekBar so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;

    /**
     * True when the playlist comes from the manager service; it decides whether onStop saves,
     * whether onRestart reloads, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;
    private MenuItem refreshItem;
    /**
     * refreshPending records a refresh animation requested before the menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept at all; it is true for expandable playlists.
     */
    private boolean needsRefresh;

    // Index of a track to play as soon as the playlist and the service are ready.
    private int pendingAutoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so all instances share one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Receives the playback service once bound and reconciles it with this screen's playlist
     * before any auto-play starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over a reference to the service, and the result is null-checked
            // below before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons from the newly connected service before
            // anything else reads them.
            updatePlaybackUi();

            // A paused service on this playlist makes the time label blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // Now that the audio service is running, synchronize it with the playlist.
            if (Audio238424.this.playlist != null && audioService != null)
            {
                // The service can outlive the activity and may still hold the playlist from an
                // earlier visit, together with its current index.
                Playlist savedPlaylist = audioService.getPlaylist();

                if (savedPlaylist != null && savedPlaylist.size() != 0)
                {
                    // If the saved playlist matches the current playlist, replace
                    // the current playlist with the saved one.
                    if (Audio238424.this.playlist.isSameAs(savedPlaylist))
                    {
                        // Adopting the service's copy keeps its current index and state; the
                        // adapter is pointed at the same object so row highlights follow the
                        // service.
                        Audio238424.this.playlist = savedPlaylist;

                        // startIndex is reset and auto-play switched off so the service only plays
                        // when a play intent is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(savedPlaylist);
                    }
                }
                else
                {
                    // There is no saved playlist, so set the current one.
                    audioService.setPlaylist(Audio238424.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over autoPlayFirst. Both are
                // cleared afterwards so a later updateAdapter does not start the track again; for
                // example AutoPlayTrack = 3 leads to exactly one playTrackAt(3).
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Update the shuffle and repeat options.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here; audioService keeps its last reference and
            // serviceBindRequested stays set until onStop resets it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheBinding;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Receives the cache service and points it at its data files as soon as it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is named first, and then the load-and-merge of this activity's
            // own file is started on the service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238424_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Brings the cache state of the playlist items in line with the files
    // on storage and with what the audio service is doing.
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Every playlist and service access in doInBackground goes through this reference, so it
         * must be assigned before execute is called.
         */
        Audio238424 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Records whether any cache entry was touched; onPostExecute redraws the list only
            // when this is true.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isCurrent;
                boolean isPlaying;
                String key;

                int size = activity.playlist.size();
                AudioItem playingItem;
                AudioItem audioItem;

                // When caching is turned off the checks below always fail, so each cached flag is
                // cleared and each DOWNLOADED entry goes back to NONE, whether or not its file
                // still exists.
                boolean saveToDownloads = CachePrefs.isCacheEnabled();
                boolean enablePrefetch = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current item only counts as playing if the service is working on this
                    // same playlist. Otherwise AudioItem.empty() is used, which matches no row.
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    // A cancelled task stops between items; entries already updated keep their new
                    // values.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            key = audioItem.uri;
                            // Marks the row the service is currently on; with AudioItem.empty() as
                            // the playing item no row matches.
                            isPlaying = audioItem.isSameAs(playingItem);

                            if (activity.cacheService.containsItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // A cached entry is only flagged off, while a DOWNLOADED entry
                                // without the flag is either promoted to cached or reset; both
                                // cases depend on the file being present on storage.
                                if (cacheItem.cached)
                                {
                                    // Unlock the item if its stored file is not usable.
                                    if (!(saveToDownloads && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Keep the download only if its file is still there.
                                    if (saveToDownloads && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(key, true);
                                    else
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The state checked below is read from the cacheItem fetched
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads when prefetching is on, and stop
                                // items that claim to be playing but are not.
                                if (enablePrefetch && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only cacheable items that are not live streams are
                                    // downloaded, the same rule the cache menu actions use.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlaying))
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs after the stop check and even for keys the cache does not hold
                            // yet, so the playing row always ends the pass with the service's live
                            // state.
                            if (isCurrent && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Streaming and playing from a local file are recorded as
                                    // different states so the row can show which one is happening.
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            key = audioItem.uri;

                            if (activity.cacheService.containsItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.cached)
                                {
                                    if (!(saveToDownloads && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (saveToDownloads && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(key, true);
                                    else
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object output)
        {
            // Runs on the main thread after doInBackground; the result is the Boolean built there,
            // and a cancelled task leaves the list as it is.
            Boolean changed = (Boolean)output;
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking halts it
     * and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Translates playback broadcasts from the service into updates of the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, so playback
            // started elsewhere does not change this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                // Enum.valueOf requires the extra to hold the exact name of a PlaybackState
                // constant; any other value throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown and the position is reset to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // seekBar can be null after onStop, so it is looked up again before being
                    // reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value drives the seek bar and the current time label, so both
                    // always agree.
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string. A non-empty text that arrives while
                // the service is stopped and a real title is still shown blanks the title instead,
                // matching what the Stopped case does.
                String description = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (description == null || description.length() == 0)
                    description = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    description = "";

                setTrackTitle(description);
            }
            else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.BelvoBex.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies playlists delivered by the playlist manager service and drives the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: the service gets the new list
                // only if it holds no playlist or holds one matching the old one.
                boolean playAfterRefresh = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Modes are taken from the stored preferences before the swap, so the freshly
                // loaded playlist keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio238424_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playing index and state are carried over before updateAdapter so the
                    // rows show the right current track.
                    transferPlaybackState(playlist);

                    updateAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // A loaded playlist is saved back through the manager; the expanded case below
                    // skips this because the expand intent asks the manager to save.
                    savePlaylist();

                    if (playAfterRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so one is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playAfterRefresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio238424_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    updateAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (playAfterRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist could be read.
                stopRefreshAnimation();
            }
            else if ("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.BelvoBex.Audio238424.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // Enum.valueOf requires the status extra to be an exact PlaylistStatus name.
                    // Only ERROR_EXPANDING stops the refresh animation; other error statuses leave
                    // it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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

    // If the service is playing another copy of this playlist, carry its
    // playing position and state over to the new playlist.
    private void transferPlaybackState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                // Playlist.checkConsistency() is called before any comparison of the service's list with the
                // new one. The equals and isSameAs checks below depend on whatever state it
                // establishes.
                Playlist.checkConsistency();

                // When the service's list equals the current playlist field, the index search is
                // skipped and only the playback state is copied.
                if (!serviceList.equals(playlist))
                {
                    // A service list that does not match the new list belongs to other playback,
                    // so the method returns and leaves both the new playlist and the service
                    // untouched.
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // The service's index is used when it points at the same item in the new list.
                    // Otherwise the item is searched for, then its URI. For example, with index 4
                    // and a new list of three tracks, index 4 is invalid, so the current item is
                    // searched for; if it now sits at index 1, setCurrentIndex(1) is called.
                    int playingIndex = serviceList.getCurrentIndex();
                    // If the tracks don't match, try to find the current one.
                    if (playingIndex == -1 || !newPlaylist.isValidIndex(playingIndex) || !AudioItem.areSame(newPlaylist.getItem(playingIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            playingIndex = newPlaylist.indexOf(audioItem);

                            // If we didn't find it, look for its URL.
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    // Set the playing position if we have a valid index.
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }

                // The new playlist takes the service's state so rows and buttons show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service has no playlist, or a matching one; in both cases the
            // service switches to the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts playback of one row. The item is read through the adapter, so the adapter must
     * already hold this playlist; nothing is sent when the adapter or the item is missing.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                // The playlist goes to the service before the play intent so TRACK_INDEX is read
                // against that same list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view forces setTrackTitle to look it up again.
                titleView = null;

                // Binding with the play intent when unbound lets onServiceConnected refresh the UI
                // later; serviceBindRequested stops onStart from binding a second time.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item. With title "Song", an empty year, artist "A" and
     * album "B" the text becomes "Song (A, B)"; remote items also get their URI appended. An item
     * without a title uses its URI alone, and the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String shareText = "";

        if (item != null)
        {
            // Start from the title and add the author, artist and album if they are known.
            String description = item.title;

            if (description != null && description.length() > 0)
            {
                // The first field in the brackets comes from item.year.
                String author = item.year;
                String artist = item.artist;
                String album = item.album;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                if (hasAuthor || hasArtist || hasAlbum)
                {
                    description += " (";

                    if (hasAuthor)
                    {
                        description += author;

                        if (hasArtist)
                            description += ", " + artist;
                        if (hasAlbum)
                            description += ", " + album;
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasAlbum)
                            description += ", " + album;
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                    }

                    description += ")";
                }

                // Remote tracks also get their URL appended.
                if (item.isRemote())
                    description += " " + item.uri;
            }
            else
            {
                description = item.uri;
                if (description == null || description.length() == 0)
                    description = "";
            }

            shareText = description;
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on this playlist, the service changes track; otherwise only
                // the playlist's own cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode switches to SHUFFLE only
                // when it is SEQUENTIAL, so it ends up SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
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
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // The sound file is saved to external storage, so setTrackAs bails out with a toast unless
        // the storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * a phone radio for the ringtone type. Only then is SetRingtoneService started; the result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int ringtoneType)
    {
        // Get the selected item and try to set it as a ringtone, an alarm, or a
        // notification sound, depending on the ringtoneType.

        // If there is no storage mounted to save the song to, do not try to
        // save it.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;

            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // The playlist's folder lets the service resolve relative paths.
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws, and the
     * callers only pass those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Reports false only when a telephony manager exists and says the device has no phone radio;
     * without a telephony manager it reports true.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telemanager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telemanager != null && telemanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }

        return result;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. The track
     * info entry is only added for a real item, and the ringtone entry only on devices with a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; older releases have no such check and report true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Stores the pending action and asks the user first. Yes opens the system screen for this app,
     * whose result arrives in onActivityResult and continues with requestPermissionAndSet; no or
     * cancel drops the pending action.
     */
    private void requestWriteSettingsAndSet(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone chain: the storage permission. The action type is used as the
     * request code so onRequestPermissionsResult can tell which action was granted; when the
     * permission is already held the action runs at once.
     */
    private void requestPermissionAndSet(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingType still holds the action type here, so it
                                        // becomes the request code just as in the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Audio238424.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // We will receive an onRequestPermissionsResult callback
                // after the user has accepted or rejected the requested
                // permissions.
            }
        }
        else
        {
            switch (type)
            {
                case MENU_GROUP_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action has finished, so nothing is left pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the menu groups passed to requestPermissions; a denied or empty
        // result does nothing. The pending action is cleared whatever the result, also for codes
        // handled by the base class.
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case MENU_GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case MENU_GROUP_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position given when the menu was built; -1 means no row and goes
        // to the base class.
        int groupId = item.getGroupId();
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        boolean trackEvent = false;

        switch (groupId)
        {
            // Track info is fetched lazily: pendingTrack names the item, and preparing the
            // progress dialog starts the background fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;

            // Writing settings is granted first when needed, then the storage permission, and only
            // then is the track set.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // Writing the system settings needs a separate permission on newer devices.
                    if (canWriteSettings())
                        requestPermissionAndSet(MENU_GROUP_RINGTONE, index);
                    else
                        requestWriteSettingsAndSet(MENU_GROUP_RINGTONE, index);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionAndSet(MENU_GROUP_NOTIFICATION, index);
                    else
                        requestWriteSettingsAndSet(MENU_GROUP_NOTIFICATION, index);
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionAndSet(MENU_GROUP_ALARM, index);
                    else
                        requestWriteSettingsAndSet(MENU_GROUP_ALARM, index);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The share text is the described item, sent to any app that accepts
                            // plain text.
                            String description = describeItem(audioItem);

                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, fallbackColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Builds a play request that the cache service fires once the download finishes, so
            // playback can start even if this screen is gone. The intent carries the index,
            // playlist id, manager prefix and title, plus a second pending intent that reloads the
            // saved playlist file.
            case MENU_GROUP_PLAY_AFTER_CACHING:
            {
                // Cache the track and play it when caching has finished.
                AudioItem selectedItem = playlist != null ? playlist.getItem(index) : null;
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                {
                    // Separate request codes from IdGenerator keep the play and load pending
                    // intents from replacing each other, since the system reuses a PendingIntent
                    // whose request code and intent match.
                    int playRequestCode = IdGenerator.next();

                    Playlist playlistCopy = this.playlist;
                    String selectedTitle = selectedItem.title;

                    // Create an intent to run when the track has been cached.
                    intent = new Intent("com.BelvoBex.audio.action.PLAY", null, this,
                            AudioService.class);

                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null)
                        intent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlistCopy.id);
                    intent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio238424_PlaylistManager.getActionPrefix());

                    if (selectedTitle != null && !selectedTitle.isEmpty())
                        intent.putExtra("com.BelvoBex.extra.TITLE", selectedTitle);

                    // Create an intent that retrieves the current playlist.
                    Intent loadIntent = Audio238424_PlaylistManager.createLoadIntent(this,
                            "Audio238424_playlist.json");

                    int loadRequestCode = IdGenerator.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                            loadIntent, 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode,
                            intent, 0);

                    if (autoPlayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(cacheIntent);
                        }

                        trackEvent = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Queues a plain download with no auto-play, under the same cacheable and not-live
            // rule.
            case MENU_GROUP_CACHE_ITEM:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri);
                        else
                        {
                            intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it nothing happens.
            case MENU_GROUP_KILL_CACHE:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;

            // Both play entries start the row through the normal playback path.
            case MENU_GROUP_PLAY_CACHED_ITEM:
            case MENU_GROUP_PLAY_CACHED_ITEM_IN_CAST:
                playTrackAt(index);
                trackEvent = true;
                break;

            // Pause and stop only act on the row the service is playing from this same playlist.
            case MENU_GROUP_PAUSE_CAST_ITEM:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case MENU_GROUP_STOP_CAST_ITEM:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // For the playing row the position is also rewound to 0 before the cached size is set
            // to 0; other rows only have the size set, and only when the cache service is bound.
            case MENU_GROUP_STOP_AND_DELETE_CACHED_ITEM:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(index), 0);

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes through the bound service when it is available, otherwise with a DELETE
            // intent that starts it.
            case MENU_GROUP_DELETE_CACHED_ITEM:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteFromCache(selectedItem.uri);
                        else
                        {
                            intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play actions set trackEvent.
        if (trackEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position, then handles pending auto-play. Auto-play only runs when the service is stopped,
     * or paused on another playlist; a service paused on this same list keeps its state and the
     * pending index is still cleared.
     */
    private void updateAdapter()
    {
        if (trackList == null)
            return;

        PlaylistAdapter adapter;

        if (trackList.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio238424);
            trackList.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Start a pending track once both the playlist and the service are available.
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or (paused and on another
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                    return;

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A fixed preferences name, so every screen reading it shares the stored shuffle and repeat
     * modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.BelvoBex.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. The stored value is a name written by setRepeatMode, and
     * valueOf throws on any other text.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; names are written by setShuffleMode.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins; since savedRepeatMode falls back to OFF, the playlist and
     * service fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences, defaulting to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Remember the first fully visible row of the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener serves yes and no; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the service turns
     * the name into a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A primary colour of -1 means none and leaves the controls' background alone; the theme
     * colour is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int theme)
    {
        if (primary != -1)
        {
            toolbarColor = primary;

            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null)
                toolbarLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(theme);
    }

    private int toolbarColor;

    /**
     * The active colour comes from the swatch, or else from the toolbar theme's text colour; with
     * neither, the previous value stays. The inactive colour is the theme's icon colour derived
     * from the active one, or the active colour itself without a toolbar theme.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        // Take the active colour from the swatch or the toolbar theme, and
        // derive the inactive colour from it.
        if (swatchColor != -1)
        {
            activeColor = swatchColor;
        }
        else
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        int toolbarTheme;

        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageButton;

        imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them when a mode is on.
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private TextView getTitleView()
    {
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        return titleView;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, because it is saved in the bundle
        // and compared with the no-track text elsewhere.
        statusText = title;
        TextView titleView = getTitleView();
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both playlists, updates the icon and stores the mode so
     * resolveShuffleMode returns it next time. The service's list is shuffled only when its order
     * differs from this playlist's; if both already share an order, for example being the same
     * object, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt)
    {
        // Set the mode on this activity's playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the mode on the service's playlist, if it is running at all.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            boolean setOrder = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;

            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && setOrder)
                audioPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * SEQUENTIAL draws the icon in the inactive colour and SHUFFLE in the active one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int colorId;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;

                case SHUFFLE:
                    colorId = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive colour, ONE_TRACK the single-track icon in the
     * active colour, and ALL_TRACKS the plain icon ending with the active colour filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int colorId;

            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so a track that is already playing follows the new mode; the
     * mode is then stored for resolveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        // Set the repeat mode in the background service.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Also set it on this activity's playlist.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * The expander's built playlist, carrying folder, source, modes and owner class, is stored as
     * the manager's loaded playlist before the EXPAND intent is sent. The intent also carries the
     * resource array ids and asks the manager to save afterwards; the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent feedIntent = new Intent("com.BelvoBex.Audio238424.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238424_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238424/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio238424_PlaylistManager.setLoadedPlaylist(expander.build());

        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238424_track_files);
        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238424_track_titles);
        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238424_track_descriptions);
        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238424_track_types);
        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238424_playlist.json");
        feedIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(feedIntent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is only remembered in refreshPending.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * The manager loads the saved playlist file unless it is older than maxAge milliseconds, and
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent loadIntent = new Intent("com.BelvoBex.Audio238424.PlaylistManager.action.LOAD", null,
                this, Audio238424_PlaylistManager.class);

        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238424_playlist.json");
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238424_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The manager saves whatever playlist it holds, so this playlist is handed over before the
     * SAVE intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.BelvoBex.Audio238424.PlaylistManager.action.SAVE", null,
                this, Audio238424_PlaylistManager.class);

        saveIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238424_playlist.json");

        Audio238424_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * When the service is on this playlist, the seek bar is enabled and sized to the track and the
     * times are filled in, with progressUpdater scheduled every 1000 ms while playing. Otherwise
     * everything resets to 0:00 and the no-track title. The seek listener is installed again on
     * each call.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is only taken when no real title is shown yet, so an
                    // error message set earlier is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 means the position is not known.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener =
                        new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the service moves only when it is playing
                        // this playlist, though the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    // -1 means the position is not known.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Does nothing when the time label was never found, since the blinker only ever changes that
     * label.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button only while this playlist is playing.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads any auto-play request, and
     * then obtains the playlist. An expandable playlist is requested from the manager unless it is
     * already busy; otherwise the list is built from resources at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238424_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler, since it is used without a null check.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (fallbackColor == -1)
            fallbackColor = LabelFormatter.getDefaultLabelId(this);

        // True if a track info dialog was showing or being prepared.
        boolean restoringTrackInfo;

        if (bundle != null)
        {
            // A restored showing dialog or a restored pending track both count as track info in
            // progress, which changes the load below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; the value is used once the playlist and the service
            // are both ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and an expansion gets the refresh animation.
        if (!Audio238424_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238424_track_types,
                    R.array.Audio238424_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // The saved playlist may be up to 86400000 ms (24 hours) old; while track info is
                // being restored, 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays, so the
                // adapter can be filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238424/playlist_5";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio238424_track_files,
                        R.array.Audio238424_track_titles, R.array.Audio238424_track_descriptions,
                        R.array.Audio238424_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = resolveShuffleMode();
                loaded.repeatMode = resolveRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        }
        else
        {
            if (bundle == null)
            {
                // Set only on a fresh start, since the restored bundle already holds both flags.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238424_track_types, R.array.Audio238424_track_files);
            }

            if (Audio238424_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 means no swatch, so colours come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled so its callback does not run against a destroyed screen.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart an expanded playlist is expanded again, while a saved one is reloaded if
        // it is older than 86400000 ms.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio238424_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback and cache services and registers the three receivers, then refreshes the
     * controls from whatever service is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START action binds without naming a track, so nothing plays until a play intent is
        // sent.
        if (!serviceBound && !serviceBindRequested)
        {
            // Bind to the service that keeps playing in the background.
            serviceBindRequested = true;
            Intent playerService = new Intent("com.BelvoBex.audio.action.START", null,
                    this, AudioService.class);

            playerService.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(playerService, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound)
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter slot = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            slot.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            slot.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            slot.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            slot.addAction("com.BelvoBex.broadcast.ERROR");
            slot.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, slot);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter slot = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            slot.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            slot.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, slot);
        }

        if (playlistReceiver == null)
        {
            IntentFilter slot = new IntentFilter("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            slot.addAction("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            slot.addAction("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            slot.addAction("com.BelvoBex.Audio238424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            slot.addAction("com.BelvoBex.Audio238424.PlaylistManager.broadcast.ERROR");
            slot.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, slot);
        }

        updatePlaybackUi();
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The share item is forced onto the toolbar or removed, and the refresh item is kept only when
     * the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareShownInBar)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If the playlist can be refreshed, keep the refresh item so that it
        // can be animated.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that the item is known.
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the stored modes, so
     * the menu agrees with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem subitem = submenu.findItem(resolveShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subitem = submenu.findItem(id);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can return to it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String description = "";

                // The service's now-playing text is preferred, with the URI added for remote
                // tracks. Without a service track the playlist's current item is described, and as
                // a last resort the default label is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                handled = true;
            }
            break;

            // Stop the track.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat entries only act, and only count as handled, when a playlist exists.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves, cancels the cache task, unbinds both services, unregisters the receivers and drops
     * cached views, undoing what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is already working on it.
        if (playlistExpandable && !Audio238424_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the dialog fields, the pending track and the refresh flags so onCreate can rebuild the
     * screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only read while the info dialog is showing; otherwise the value
        // already held is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Save whether we had a refresh item
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True if the service is working on this activity's playlist.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * DIALOG_INFO inflates its view into trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and closing it in any way clears showingTrackInfo. Cancelling the progress
     * dialog cancels the fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_INFO:
                // The info view is only filled while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // Missing titles show the track_has_no_title text instead of an empty line.
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty and hides all three otherwise; the album, year, trackInfoShoutcast and
                // description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after the dialog has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                break;

            case DIALOG_INFO_PROGRESS:
                // Preparing the progress dialog starts the fetch. Live streams ask their server
                // unless that URL failed last time, assets are read from the app package, and
                // other items go through StreamInfoTask; each task reports back through a
                // callback.
                final AudioItem playingItem = pendingTrack;
                if (playingItem != null)
                {
                    if (playingItem.type.isLiveStream())
                    {
                        // Live streams: ask the server for its metadata, unless
                        // that already failed for this URL.
                        if (isNotLastBadUrl(playingItem.uri))
                        {
                            pendingTrack = playingItem;

                            StreamInfoTask2 task = new StreamInfoTask2(new Audio238424$16(this, playingItem));
                            metadataTask = task;
                            task.execute(new String[]{playingItem.uri});
                        }
                        else
                            showTrackInfo(playingItem, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingTrack = playingItem;

                        TrackInfoCallback listener = new Audio238424$17(this, playingItem);

                        if (playingItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;

                            // Read the tags of the track from the app's assets.
                            try
                            {
                                String filename = playingItem.uri;
                                // The asset path is the folder plus the item URI; for example
                                // folder "Audio238424/playlist_5" and URI "a.mp3" give
                                // "Audio238424/playlist_5/a.mp3". An empty folder leaves the URI
                                // as it is.
                                String folder = playlist != null ? playlist.folder : "Audio238424/playlist_5";

                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // An unreadable asset still ends in the info dialog, showing only
                                // title and description, because showTrackInfo is posted with
                                // empty info.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(playingItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{playingItem.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio238424$19(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * A null URL reports false, so a live stream without a URI goes straight to empty info.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Can be called from background task callbacks: the task fields are cleared at once and the
     * dialog work is posted to the main thread. Empty info is detected by identity with
     * TrackInfo2.empty().
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_INFO_PROGRESS);
                    String text;
                    String delimiter = System.getProperty("line.separator");

                    if (info != null && info != TrackInfo2.empty())
                    {
                        // With item title "Radio" and song "X" the title becomes "Radio", two line
                        // separators, then "X"; an empty song title leaves just the item title.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        text = "";
                        // The status, listener, peak, maximum and bitrate lines are joined with
                        // the platform line separator into the trackInfoShoutcast section.
                        text += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                delimiter +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                delimiter +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                delimiter +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                delimiter +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // reappear; onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if the grant is now in place and an action
        // is still pending, the chain continues to the storage permission; otherwise the pending
        // action is dropped. Every result is also passed to the base class.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingType != -1 &&
                            pendingPosition != -1)
                        requestPermissionAndSet(pendingType, pendingPosition);
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
