/*
 * Shows one audio playlist in a scrolling list, with a control panel of play, pause, previous,
 * next, a seek bar, time labels and shuffle and repeat indicators. Playback is done by
 * AudioService and cache state by AudioCacheService; the activity binds to both in onStart and
 * unbinds in onStop. Between those calls it listens to local broadcasts from the audio service and
 * from Audio238021_PlaylistManager, which replace or refresh the shared `playlist` field and push
 * it into the service. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager service, which reports back through PLAYLIST_* broadcasts.
 * Shuffle and repeat modes are stored in shared preferences, and ringtone requests pass through a
 * write-settings check, then a storage permission check, before SetRingtoneService is started.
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

public class Audio238021 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it stays
     * null until the bind completes, so callers test it before use.
     */
    private AudioService audioService = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop unbinds.
     */
    private boolean serviceConnected = false;
    /**
     * Set when a bind has been started, so onStart does not issue a second bindService while the
     * first is still pending; onStop clears it together with serviceConnected.
     */
    private boolean bindRequested = false;
    /**
     * Obtained in onCreate; the three receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Non-null only while registered; onStart tests for null so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the bound cache
     * service.
     */
    private CacheSyncTask cacheSyncTask = null;
    private static boolean enabled = true;
    /**
     * Static, so one helper serves all instances; isParentReachable asks it about the "material"
     * feature.
     */
    private static AndromoActivity.ActivityHelper featureChecker = new AndromoActivity.ActivityHelper();
    /**
     * Swatch colour from onToolbarSwatchReady, applied to the control panel background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText. It is saved in the instance state and compared with the "no
     * track" string to decide whether a new service title may replace it.
     */
    private String statusText;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction = false;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * replays the spinner once the item is available.
     */
    private boolean progressPending = false;
    /**
     * True while the track info dialog is open; saved under "ShowingTrackInfo" and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo = false;
    /**
     * Content view of the track info dialog, filled in by onPrepareDialog and read in
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Scroll offset of the description area, saved with the instance state and restored when the
     * dialog is prepared again.
     */
    int trackInfoScrollY = 0;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Item whose track info is being fetched; non-null means a fetch is in flight. It is saved as
     * a parcelable under "GettingTrackInfo", so a recreated activity can tell it was fetching.
     */
    AudioItem trackInfoItem = null;
    /**
     * This and the following strings fill the five sections of the track info dialog; a null or
     * empty value hides that section.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Running info task; it is cancelled when the busy dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask = null;
    private AudioCacheService cacheService = null;
    /**
     * True between onServiceConnected of cacheServiceConnection and onStop or disconnection;
     * onStart binds again only when it is false.
     */
    private boolean cacheBound;
    /**
     * Compared with a stream URL by isNewBadHtml and carried across recreation under
     * "LastBad7Html"; declared volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml = null;
    /**
     * Passed to LabelFormatter.getLabel to build the fallback share text when no track text is
     * available.
     */
    int labelSource = -1;
    /**
     * Menu group (one of the three ringtone groups) of a ringtone request waiting for a
     * permission; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index for the pending ringtone request; reset to -1 with pendingRequestCode on
     * denial, cancellation or completion.
     */
    private int pendingRequestTarget = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Delay in milliseconds between progressUpdater runs while a track is playing.
     */
    private static final int PROGRESSBAR_UPDATE_INTERVAL = 1000;     // 1 sec.
    /**
     * Single file name used for the playlist manager's load, save and expand requests, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_DATA_FILENAME = "Audio238021_playlist.json";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before being widened to long; a saved
     * playlist older than this is not loaded.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 3600 * 1000;   // One day
    /**
     * Preference file holding the repeat and shuffle mode names under the two keys below.
     */
    private static final String PLAYLIST_PREF_FILENAME = "com.BelvoBex.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * The two actions SetRingtoneReceiver is registered for.
     */
    private static final String RINGTONE_SET_ACTION_STRING = "com.BelvoBex.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION_STRING = "com.BelvoBex.SetRingtoneService.ERROR";
    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_BUSY = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_ACTION_CODE = 50;
    /**
     * The ringtone, notification and alarm group ids double as permission request codes, so
     * onRequestPermissionsResult can switch on them to pick the RingtoneManager type.
     */
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
    /**
     * Groups from here down are handled by onContextItemSelected, where the menu item id carries
     * the playlist position.
     */
    private static final int MENU_ITEM_GROUP_CACHE_POSITION = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_POSITION = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_CACHE_DOWNLOAD_POSITION = 13;
    private static final int MENU_ITEM_GROUP_PLAY_NOW = 14;
    private static final int MENU_ITEM_GROUP_PLAY_NOW_2 = 15;
    private static final int MENU_ITEM_GROUP_PAUSE_POSITION = 16;
    private static final int MENU_ITEM_GROUP_STOP_POSITION = 17;
    private static final int MENU_ITEM_GROUP_RESET_POSITION = 18;
    private static final int MENU_ITEM_GROUP_DELETE_CACHE_POSITION = 19;
    /**
     * Start as white with alpha 0xDF; applyToolbarColors replaces them with theme or swatch
     * colours for the control icons and texts.
     */
    private int activeColor = 0xDFFFFFFF,
            inactiveColor = 0xDFFFFFFF;
    /**
     * Each of these flags gates both adding a context menu entry and acting on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean shareInMenu = true;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly; it
     * governs loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * When set and no autoPlayTrack is pending, connecting to the service or refreshing the view
     * starts track 0, then clears the flag.
     */
    private boolean refreshPending = false;
    /**
     * Phase of the paused-time blink; flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that built the activity; track
     * info results are shown through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refresh action item while the menu keeps it; null before the menu is created or when the
     * item was removed.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed, and reset, the first time it is played.
     */
    private int autoPlayTrack = -1;
    /**
     * The main playlist
     */
    private Playlist playlist = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheBinding = null;
    /**
     * Assumed present after onCreate; several methods call getAdapter on it without a null test.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Looked up again by updateSeekBarState and the Stopped handler, and nulled in onStop so a
     * fresh view is found after restart.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    /**
     * Nulled in onStop and playTrackAt; updateSeekBarState treats a null here as a reason to reset
     * the title from the service.
     */
    private TextView titleView = null;
    private ImageButton playButton = null, pauseButton = null;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of stacking.
     */
    private Toast toast = null;
    /**
     * Adopts the bound AudioService, reconciles its playlist with the UI playlist, then handles
     * any pending play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder holds the service through serviceRef; if get() yields null, the checks
            // below skip every service call.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Runs first so the seek bar, times and buttons reflect the service before the
            // playlist is reconciled.
            updateSeekBarState();
            // Blink the time while paused
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Connect to the current playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist means the service may already be playing something.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If the service already has this playlist, use its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // A different list in the service is left alone here, so a track playing
                        // from another playlist is not replaced.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Refresh the view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service playlist is blank, load the UI playlist into it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Handle a pending track play request
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Re-applied after connecting because getShuffleMode and getRepeatMode fall back to
            // the service's modes when no preferences exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; together with bindRequested it lets onStart decide whether
            // to bind again.
            serviceConnected = false;
        }

    };
    /**
     * Adopts the bound AudioCacheService and starts loading this activity's cache records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current file is set before startLoadAndMerge so the merge of
            // "Audio238021_cache.dat" has a target.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238021_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheBinding is dropped with the flag so nothing keeps using it after the
            // disconnect.
            cacheBound = false;
            cacheBinding = null;
        }

    };
    /**
     * Each tick toggles the current-time label; it is started when playback pauses and stopped by
     * resetTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // blinkVisible false hides the label and flips to true, so the next tick
                        // shows it again: one full blink every two ticks.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Copies the service position into the seek bar and current-time label once per interval while
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service reports none, so the label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run after 1 second
                        seekBar.postDelayed(progressUpdater, PROGRESSBAR_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Brings cache records into line with the files on disk and with what the service is playing,
     * off the main thread. `owner` must be set before execute, since doInBackground reads it
     * directly. onPostExecute refreshes the list only if a record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio238021 owner;

        @Override
        protected final void onPostExecute(Object arg0) {
            // doInBackground returns a boxed Boolean; true means at least one cache record was
            // changed.
            Boolean result = (Boolean) arg0;
            // A cancelled task skips the refresh, which matters after onStop has cancelled it.
            if (!isCancelled()) {
                if (result && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;
            // Nothing can be checked without both the playlist and the bound cache service; result
            // stays false.
            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                // Find any items whose cache state is out of date
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean streamCacheEnabled = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Tells whether the service is playing this playlist; only then is the
                    // service's current item compared against each row.
                    boolean selectedItemIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder from AudioItem.empty()
                    // stands in for the current item in the comparisons below.
                    AudioItem selectedItem = selectedItemIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every pass so onStop can end a long scan
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean thisIsCurrent = item.isSameAs(selectedItem);
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem ci = owner.cacheService.getCacheItem(url);
                                // A record marked cached stays marked only while caching is
                                // enabled and its file still exists.
                                if (ci.cached) {
                                    // Item is marked as cached: clear the mark if its file is gone
                                    if (!(cacheEnabled && owner.cachedFileExists(ci.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(ci.fileName)) {
                                        // If it exists, mark it as cached
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        // If it does not exist, set its cache state back to its default
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, QUEUED records are queued again, but only
                                // for cacheable items that are not live streams.
                                if (streamCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue remote items that are waiting for download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Item that is no longer playing becomes STOPPED
                                    if (!selectedItemIsCurrent || (!thisIsCurrent)) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Example: the service streams item 1 of this playlist; item 1 becomes
                            // STREAMING and any other PLAYING item became STOPPED above.
                            if (selectedItemIsCurrent && thisIsCurrent) {
                                // Mark the current item as played, streamed or paused
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused is left
                                    // unchanged, and continue skips setting result.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem ci = owner.cacheService.getCacheItem(url);
                                if (ci.cached) {
                                    if (cacheEnabled && owner.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(ci.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return result;
        }

    }

    /**
     * Mirrors AudioService broadcasts into the control panel. Every action is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateIn = intent.getStringExtra("com.BelvoBex.extra.STATE");
                    intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, as
                    // Enum.valueOf throws for any other string.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateIn);
                    switch (newState) {
                        case Playing: {
                            // Re-reads duration, position and title, and restarts progress updates
                            // for the playing track.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            // Reset time blink
                            resetTimeBlink();
                            break;
                        }
                        // A new track is starting: title from the service, pause button shown,
                        // time reset to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // The bar may have been nulled by onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            // The title is blanked only when it shows something other than the "no
                            // track" text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                        }
                        // Paused shows the play button and makes the current time blink until
                        // playback resumes or stops.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }
                    // After any state change the list is refreshed so rows redraw their playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the "no track" string; a real title while stopped is
                    // replaced by an empty one when the status shows other text.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (((audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                    setTitleText(title);
                } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title as it is.
                    String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION_STRING.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION_STRING.equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio238021_PlaylistManager: a loaded or expanded playlist replaces the
     * UI playlist and is passed on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // When a playlist is loaded, make sure it is the current one
                boolean sendToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // If there is a repeat state already set by a menu item, respect it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238021_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist carries the playing index into the new list; the later
                    // setPlaylist only runs when the service had no list or this same list.
                    updateServicePlaylist(playlist);
                    // Refresh the view and save playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing straight back after a load stores the playlist with the current
                    // modes applied.
                    savePlaylistToFile();
                    // Hand the playlist to the service
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    // Resumes the blink if the service is paused on this playlist, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When playlist is not loaded, ensure it gets expanded
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // After new playlist has been expanded, set it as current
                boolean sendToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238021_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // Refresh the view
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Hand the playlist to the service
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio238021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has a handler, which stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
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

    /**
     * Fills a row's context menu. The row position is used as each entry's item id, so
     * onContextItemSelected reads the playlist index back from getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a missing item gets a
                // generic header.
                menu.add(MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs telephony; notification and alarm entries do not.
                if (hasPhoneService()) {
                    menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the URI for remote
     * items, and wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = ((artist != null) && (artist.length() > 0));
                boolean addAlbum = ((album != null) && (album.length() > 0));
                boolean addYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only a year it gives "Song (1999)".
                if (addArtist || addAlbum || addYear) {
                    title += " (";
                    if (addArtist) {
                        title += artist;
                        if (addAlbum) {
                            title += ", " + album;
                        }
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addAlbum) {
                        title += album;
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get a space and their URI after the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second permission step for ringtone requests. The request code is the menu group, so the
     * permission callback knows which RingtoneManager type to set.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // Stored first so the dialog's positive button and onRequestPermissionsResult can pick the
        // request up later.
        pendingRequestCode = requestCode;
        pendingRequestTarget = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the user is then shown an explanation before the
            // system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio238021.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case MENU_ITEM_GROUP_RINGTONE: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_ITEM_GROUP_NOTIFICATION: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ITEM_GROUP_ALARM: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis. The outcome arrives as the PLAYLIST_* broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent broadcastIntent = new Intent("com.BelvoBex.Audio238021.PlaylistManager.action.LOAD", null, this, Audio238021_PlaylistManager.class);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(broadcastIntent);
    }

    /**
     * Ends a track info fetch and opens the result dialog. The field updates and dialog calls are
     * posted to mainHandler, so they run on the handler's thread whatever thread calls this.
     */
    final void showTrackInfoDialog(AudioItem item, TrackInfo2 ti) {
        // Clearing both marks the fetch as finished, so a later save does not record it as still
        // running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_BUSY);
                            // TrackInfo2.empty() is compared by reference, so only that exact
                            // instance counts as no information.
                            boolean valid = ((ti != null) && (ti != TrackInfo2.empty()));

                            String status;
                            if (valid) {
                                String crlf = System.getProperty("line.separator");
                                // A known song title is put under the item title, separated by a
                                // blank line made of two line separators.
                                if (ti.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + crlf + crlf + ti.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Example: a status of 0 gives the offline string; the next lines
                                // add listener counts, peak and max listeners, and bitrate, one
                                // per line.
                                String statusString = ti.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                status = statusString + crlf
                                        + getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + crlf
                                        + getString(R.string.metadata_peak_listeners, ti.peakListeners) + crlf
                                        + getString(R.string.metadata_max_listeners, ti.maxListeners) + crlf
                                        + getString(R.string.metadata_bitrate, ti.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                status = "";
                            }
                            trackInfoShoutcast = status;
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // sections for this result.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * The pause button is shown only when asked for and the service is playing this playlist;
     * otherwise play is shown. Views are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean downloadStarted) {
        boolean showPause = (downloadStarted && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the storage permission step follows; otherwise the request is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_ACTION_CODE: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestTarget != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestTarget);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTarget = -1;
                }
                break;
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
        // Play re-hands the playlist to the service and starts its current track. Prev and next go
        // through the service only when it plays this playlist, and otherwise just move the local
        // index.
        if (view != null) {
            int id = view.getId();
            if ((id == R.id.play) && (audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is told to start at index 0.
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else if ((id == R.id.pause) && (audioService != null)) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if ((id == R.id.stop) && (audioService != null)) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays another list, prev and next move only the UI cursor and
                // redraw the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle is a simple on/off toggle, so we don't need a dialog
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Two-state toggle; the toast text names the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions set when the menu was built; -1 is not a position, so it
        // goes to the superclass.
        boolean result = true;
        int idx = item.getItemId();
        if (idx != -1) {
            Intent intent = null;
            boolean trackEvent = false;
            int group = item.getGroupId();
            switch (group) {
                case MENU_ITEM_GROUP_TRACK_INFO: {
                    AudioItem audioItem = (playlist != null) ? playlist.getItem(idx) : null;
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog of the busy dialog, which
                        // reads trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_BUSY);
                    }
                    break;
                }
                case MENU_ITEM_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; the storage permission is
                        // requested only after it is granted.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_ITEM_GROUP_RINGTONE, idx);
                        } else {
                            requestSettingsWrite(MENU_ITEM_GROUP_RINGTONE, idx);
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_ITEM_GROUP_NOTIFICATION, idx);
                        } else {
                            requestSettingsWrite(MENU_ITEM_GROUP_NOTIFICATION, idx);
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_ITEM_GROUP_ALARM, idx);
                        } else {
                            requestSettingsWrite(MENU_ITEM_GROUP_ALARM, idx);
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(idx);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                // Builds a plain-text ACTION_SEND; if the now-playing text came
                                // out empty, a listening_to text with the label from labelSource
                                // is used.
                                String text = (nowPlaying.length() == 0) ? getString(R.string.listening_to, LabelFormatter.getLabel(this, labelSource)) : nowPlaying;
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
                }
                case MENU_ITEM_GROUP_CACHE_POSITION: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        // Only cacheable items that are not live streams can be downloaded.
                        if ((selectedItem != null) && selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                            // Download the item and start playing it when ready
                            int notifyId = IdGenerator.next();
                            Playlist pl = playlist;
                            String name = selectedItem.title;
                            Intent action = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                            action.putExtra("com.BelvoBex.extra.TRACK_INDEX", idx);
                            action.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                action.putExtra("com.BelvoBex.extra.PLAYLIST_ID", pl.id);
                            }
                            action.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238021_PlaylistManager.getActionPrefix());
                            if ((name != null) && (!name.isEmpty())) {
                                action.putExtra("com.BelvoBex.extra.TITLE", name);
                            }
                            // A pending load intent goes along so the service can reload this
                            // playlist from its file before playing.
                            Intent loadIntent = Audio238021_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA_FILENAME);
                            action.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            PendingIntent playIntent = PendingIntent.getService(this, notifyId, action, 0);
                            if (playIntent != null) {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent, with the autoplay extras, to start the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_DOWNLOAD_POSITION: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        if ((selectedItem != null) && selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                // Download only: the item is cached but not played; autoplay is
                                // false in the fallback intent.
                                cacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_CANCEL_CACHE_DOWNLOAD_POSITION: {
                    // Cancelling needs the bound service; with no binding the request is ignored.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case MENU_ITEM_GROUP_PLAY_NOW:
                case MENU_ITEM_GROUP_PLAY_NOW_2: {
                    playTrackAt(idx);
                    trackEvent = true;
                    break;
                }
                case MENU_ITEM_GROUP_PAUSE_POSITION: {
                    if (audioService != null) {
                        // Pause acts only on the service's current track in this playlist; any
                        // other row is ignored.
                        boolean current = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(idx));
                        if (current) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }
                case MENU_ITEM_GROUP_STOP_POSITION: {
                    if (audioService != null) {
                        boolean current = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(idx));
                        if (current) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }
                case MENU_ITEM_GROUP_RESET_POSITION: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        // For the current track the service seeks to zero and the cached size is
                        // cleared; for another row only the cached size is cleared.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(idx), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(idx), 0);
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
                }
                case MENU_ITEM_GROUP_DELETE_CACHE_POSITION: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Bound service first; otherwise a DELETE intent starts the cache
                                // service to remove the item.
                                cacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                }
            }
            // Only plays and downloads-with-play set trackEvent.
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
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
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub must be inflated before the buttons can be found, and
        // the recycler must be set up before a playlist can be shown.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238021_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ((inflated == null)) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores track info dialog state, the status title and the refresh flags; the keys match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running; this changes which maximum age is used for
            // loading below.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent data = getIntent();
        if (data != null) {
            // -1 when the extra is absent; refreshPlaylistView or onServiceConnected plays it
            // later.
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no new load starts; its broadcast
        // will deliver the playlist.
        if (Audio238021_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; a recreated activity keeps the
                // saved values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238021_track_types, R.array.Audio238021_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio238021_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238021_track_types, R.array.Audio238021_track_files);
            if (playlistExpandable) {
                // Load data playlist from file; while track info is shown, accept any age
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0L;
                needRefreshAction = true;
                startPlaylistLoad(maxAge);
            } else {
                // Create basic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238021/playlist_42";
                expander = expander.fromResources(this, R.array.Audio238021_track_files, R.array.Audio238021_track_titles, R.array.Audio238021_track_descriptions,
                        R.array.Audio238021_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for theme colours until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // DIALOG_TRACK_INFO keeps its view in trackInfoView for onPrepareDialog;
        // DIALOG_TRACK_INFO_BUSY is an indeterminate progress dialog whose cancel stops the fetch.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_BUSY: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling also drops the dialog so the next request builds a
                                // fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_BUSY);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed completely.
        if (shareInMenu) {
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
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave result false, such as the shuffle items, also pass the item to the
        // superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                String selectedText = "";
                AudioItem selectedItem = null;
                // Prefers the service's now-playing text, skipping the "no track" text, and adds
                // the URI of a remote item.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        selectedText = getString(R.string.listening_to, title);
                    }
                    selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.isRemote()) {
                        if (selectedText.length() > 0) {
                            selectedText += ' ';
                        }
                        selectedText = selectedText + selectedItem.uri;
                    }
                } else if (playlist != null) {
                    // With nothing in the service, the playlist's current item is described; -1
                    // means no current item.
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        selectedText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                String nowPlaying = selectedText;
                String text = (nowPlaying.length() == 0) ? getString(R.string.listening_to, LabelFormatter.getLabel(this, labelSource)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index whenever the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the five dialog sections; a section with no text has its heading, line and text
        // hidden.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the "track has no title" string.
                        String title = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier could be clamped to the old height.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_BUSY: {
                // Picks a fetcher: live streams use StreamInfoTask2, local assets use
                // AssetInfoTask, and other items use StreamInfoTask.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A null URL, or the URL equal to lastBadHtml, shows an empty result at
                        // once without fetching.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        } else {
                            trackInfoItem = item;
                            StreamInfoTask2.Listener streamListener = new Audio238021$16(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Audio238021$17(this, item);
                        if (!item.isAsset()) {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Example: uri "a.mp3" with folder "Audio238021/playlist_42" opens
                                // "Audio238021/playlist_42/a.mp3"; an empty folder leaves the name
                                // alone.
                                String name = item.uri;
                                String folder = (playlist != null) ? playlist.folder : "Audio238021/playlist_42";
                                if ((folder != null) && (!"".equals(folder))) {
                                    name = folder + '/' + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable is posted to mainHandler.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio238021$18(this, item));
                                }
                            }
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so a runnable is posted to
                    // mainHandler.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio238021$19(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries that match the current modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group from setRingtoneWithPermission; an empty result array
        // means the prompt was dismissed.
        switch (requestCode) {
            case MENU_ITEM_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_ITEM_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ITEM_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are reloaded: an EXPANDED status expands again, and a SAVED one
        // is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238021_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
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
        // Marks that an instance is being retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An in-flight fetch is recorded so a recreated activity knows about it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View parentView = trackInfoView.findViewById(R.id.scrollview);
            if (parentView != null) {
                trackInfoScrollY = parentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // serviceConnection.
        if (!serviceConnected && !bindRequested) {
            // Bind to Service
            bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION_STRING);
            filter.addAction(RINGTONE_ERROR_ACTION_STRING);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238021.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the panel at once, before the service connection completes.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A managed playlist is saved when the activity stops, except while the manager reports
        // saving or expanding.
        if (playlistExpandable) {
            boolean isSaveExpand = Audio238021_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaveExpand) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind afresh.
        if (serviceConnected) {
            unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later calls look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        resetTimeBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchColor) {
        // -1 means no swatch; the panel keeps its colour but the icon colours are still
        // recomputed.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. A toast reports the first check that fails.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if ((hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))) {
                            // The item, its playlist folder and the RingtoneManager type are
                            // passed to SetRingtoneService, which does the work.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTitleText(String title) {
        // Recorded even when the title view is missing, so the status survives recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Handle a click on a list item. This
     * starts the {@link AudioService} playing
     * the selected track.
     *
     * @param idx the playlist position
     */
    private void playTrackAt(int idx) {
        // The current index is set before the hand-off so the service receives the playlist
        // already pointing at idx.
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or service nothing is played.
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(idx)) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", idx);
            startService(intent);
            // Dropped so updateSeekBarState treats the title as unset and takes the new track's
            // text.
            titleView = null;
            // If the service is not connected, the same play intent is used to bind, and
            // onServiceConnected then refreshes the panel.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Hands the manager a playlist built with the current modes, then sends an EXPAND request
     * naming the resource arrays. It also asks for a save after expanding, and shows the refresh
     * spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent broadcastIntent = new Intent("com.BelvoBex.Audio238021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238021_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238021/playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238021_PlaylistManager.setCurrentPlaylist(expander.build());
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238021_track_files);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238021_track_titles);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238021_track_descriptions);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238021_track_types);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(broadcastIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist; scroll position is restored
     * afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238021));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    // A pending play runs only if the service is stopped, or paused on a different
                    // list, so a track playing elsewhere is not cut off.
                    if ((audioService.isStopped() || ((audioService.isPaused() && !sameList))
                    )) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is consumed even when it was not played.
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    if ((audioService.isStopped() || ((audioService.isPaused() && !sameList))
                    )) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPlayerPreferences() {
        // Private file shared by the shuffle and repeat preferences.
        return getSharedPreferences(PLAYLIST_PREF_FILENAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins; the playlist, then the service, then OFF are used only when no
        // preferences object is available.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // No stored value gives OFF; a stored string must be a RepeatMode constant name or
            // valueOf throws.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // No stored value gives SEQUENTIAL; a stored string must be a ShuffleMode constant
            // name.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, separate from the mode preferences; 0 means top of
        // list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION (-1), as with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Keeps the playing item selected when the service takes over a reloaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds something other than the current UI playlist, the
                // hand-off goes ahead only if it is the same list as the new one.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the currently playing item in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but the reloaded list has a different
                    // item there; the item is searched for, then its URI, and -1 if neither
                    // matches.
                    if ((currentIndex == -1) || !newPlaylist.isValidIndex(currentIndex) || (!AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that cannot be found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty name counts as missing; otherwise the cache service maps the name to a
        // path that is checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same list as the UI one; most playback UI
        // updates depend on this.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        boolean result;
        // Below Android M apps may write system settings without asking, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasPhoneService() {
        boolean result = false;
        // A device without a phone radio gets no ringtone entry; a missing TelephonyManager counts
        // as having one.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            result = (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }
        return result;
    }

    private void requestSettingsWrite(final int requestCode, final int requestTarget) {
        // Stored before the dialog so onActivityResult can resume the request after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingRequestTarget = requestTarget;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                // The result returns to onActivityResult under
                                // WRITE_SETTINGS_ACTION_CODE.
                                startActivityForResult(intent, WRITE_SETTINGS_ACTION_CODE);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                    }
                }
        );
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // Without the menu item, the request is remembered and replayed by onCreateOptionsMenu.
        progressPending = (refreshMenuItem == null);
        if (!progressPending) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so onCreateOptionsMenu does not show the spinner again.
        progressPending = false;
    }

    /**
     * Syncs the panel with the service. When this playlist is playing it enables the bar, sets
     * max, position, times and title, starts progress updates and installs the seek listener;
     * otherwise it disables and resets everything.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if ((audioService.hasTrack())) {
                    // The bar's max is the duration, so progress values are positions in the same
                    // unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title is shown or it reads "no
                    // track", so an error message set earlier stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        totalTime = TimeFormatter.format(dur);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    // Starts the per-second loop; progressUpdater keeps reposting only while
                    // playing.
                    if (audioService.isPlaying()) {
                        // Update progress bar
                        seekBar.postDelayed(progressUpdater, PROGRESSBAR_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; progress set by code
                        // does not.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Shows the "no track" text, which later lets a service title replace it.
                setTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id.
     */
    private void showPermissionDialog(String messageIn,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        String message = messageIn;
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show()
        ;
    }

    private void savePlaylistToFile() {
        Intent broadcastIntent = new Intent("com.BelvoBex.Audio238021.PlaylistManager.action.SAVE", null, this, Audio238021_PlaylistManager.class);
        broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        // The playlist goes to the manager through its static setter before the SAVE request,
        // which writes it to PLAYLIST_DATA_FILENAME.
        Audio238021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(broadcastIntent);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE only recolours the current drawable; SEQUENTIAL resets the shuffle icon and
            // dims it.
            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the UI playlist and the service's playlist, updates the icon, stores the
     * mode and shows a toast if a message is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
            boolean doShuffle = true;
            if (playlist != null) {
                // When the service holds the same object just shuffled above, its order already
                // matches, so it is not shuffled a second time.
                doShuffle = !servicePlaylist.hasSameOrder(playlist);
            }
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (doShuffle)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_KEY, mode.name());
                // Saved so getShuffleMode returns this mode even before a playlist exists.
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable, and the other modes the plain repeat
            // drawable; OFF is drawn in the inactive colour.
            switch (mode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the current track follows the new mode; the playlist field,
     * icon and stored preference follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        // An empty or null message shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchColor) {
        // A swatch colour wins; otherwise the toolbar theme's text colour is used, and with no
        // such theme the previous colour stays.
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        // inactiveColor equals activeColor unless a toolbar theme supplies an icon colour.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Transport buttons and time texts use the active colour, and the shuffle and repeat
        // indicators the inactive one, until their update methods recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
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

    private void resetTimeBlink() {
        // Stops the blink and makes the time visible, so it is not left hidden mid-blink; without
        // the view nothing is done.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml; null returns false.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }
}
