/*
 * An Android activity that lists a playlist of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and cache state
 * through a bound AudioCacheService. Both services are bound and three local broadcast receivers
 * are registered in onStart, and all of them are released in onStop. The receivers update the seek
 * bar, times, title and buttons from playback broadcasts, and swap in playlists delivered by
 * Audio237016_PlaylistManager through its static current-playlist slot. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by that manager service, and
 * syncPlaylist hands each new list to the audio service while keeping the service's current track.
 * Shuffle and repeat modes live in SharedPreferences and override a list's own modes, and
 * context-menu actions chain write-settings and storage permission checks before
 * SetRingtoneService is started.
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

import com.BelvoBex.AudioService.PlaybackState;
import com.BelvoBex.Playlist.RepeatMode;
import com.BelvoBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons and its own
 * item-click and context-menu listener for the PlaylistAdapter rows. Most of its state is kept in
 * fields that are filled lazily and cleared in onStop and onDestroy.
 */
public class Audio237016 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart for the state, now-playing text,
     * position, track-changed and error actions, and unregistered in onStop. It reads the
     * audioService field, so its updates depend on the player connection having been made.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped whenever the service is playing a different playlist (or is
            // not bound), so another list's playback never moves this screen's seek bar, title or
            // buttons.
            if (!isPlayingPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // must always include a valid state name.
                switch (PlaybackState.valueOf(state)) {
                    // A track is starting: the title is taken from the service, the pause button
                    // is shown, blinking stops, and the seek bar and current time are reset to
                    // zero before any position broadcast arrives.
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

                    // The title is cleared only when it holds something other than the no_track
                    // placeholder, so a "no track" message survives a stop while a stale track
                    // name does not.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(Audio237016.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi rereads duration and position from the service, reinstalls
                    // the seek listener and restarts the one-second progress loop.
                    case Playing:
                        isReady();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // While paused, the current-time label flashes through blinkTimer; each of the
                    // other states calls stopBlink to leave it shown.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change. recyclerView is set in onCreate and
                // is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {

                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updatePlaybackUi sets from audioService.getDuration(), and TimeFormatter
                    // turns it into the label text.
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isStopped();
                }

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                isNowPlayingEnabled();
                String trackTitle = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track placeholder. When the service
                // reports Stopped and the title on screen is not the placeholder, the new text is
                // replaced by "" so a stopped player shows a blank title rather than the last
                // track name.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio237016.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(Audio237016.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache service's per-track entries with the files on disk
     * and with the audio service's playback state, returning a Boolean that tells onPostExecute
     * whether the list must be redrawn. The activity field must be assigned before execute,
     * because doInBackground dereferences it on the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio237016 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean that doInBackground autoboxes from its changed flag, so
            // the unboxing here cannot meet null.
            Boolean changed = (Boolean) result;
            // A cancelled task, such as the one onStop cancels, never touches the adapter even if
            // its work had finished.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // autoDelete decides whether a cached flag may stay set; autoDownload decides
                // whether queued entries are started.
                boolean autoDelete = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist is playing, playingItem is AudioItem.empty(), but
                    // isCurrent is only read together with isPlayingPlaylist below, so no item of
                    // this list is treated as current in that case.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the scan between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(playingItem);

                        // Tracks that the cache service has no entry for are skipped by the cache
                        // checks and only take part in the playback-status update further down.
                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.cached) {

                                // A cached flag is cleared when caching is off or the file is not
                                // on disk; with caching on and the file present, the flag stays as
                                // it is and changed is not set.
                                if (!autoDelete || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (autoDelete && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued entries are started only while auto-download is on, and only
                            // for remote items that are not live streams, since a live stream has
                            // no end to download to.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {

                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }

                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {

                                if (!isPlayingPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item gets its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state its status is
                        // left untouched.
                        if (isPlayingPlaylist && isCurrent) {

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Without a bound audio service only the cached-flag and downloaded-state
                    // reconciliation runs; no playback statuses are written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.cached) {

                                if (!autoDelete || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (autoDelete && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends, and unregistered in onStop.
     */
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
     * Handles the results of the LOAD, EXPAND, SAVE and ERROR requests that this activity sends to
     * Audio237016_PlaylistManager. On LOADED and EXPANDED the manager's static current playlist
     * replaces the playlist field.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced: the service counts as playing
                // this screen's list when it holds no playlist yet or holds one equivalent to the
                // old list. Checking after the swap would compare against the new list instead.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The effective modes, with stored preferences winning, are read before the swap
                // and written onto the loaded list, so any modes stored in the playlist file are
                // overridden by the user's current choice.
                RepeatMode repeatMode = Audio237016.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio237016.this.getShuffleMode();
                Playlist tempPlaylist = Audio237016_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track index over to the new list
                    // and hands the list to the service; refreshList then rebinds the adapter and
                    // may start a requested auto-play.
                    Audio237016.this.syncPlaylist(playlist);
                    Audio237016.this.refreshList();
                    applyModes();
                    // A loaded list is saved again right away; the EXPANDED branch below does not
                    // call savePlaylist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isReady();
                    updatePlaybackUi();
                    isStopped();
                    // Repeats the paused-state blink that onServiceConnected sets up, because the
                    // receiver may run after a list swap while the service is paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                    isDebugEnabled();
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load, for example a missing or too old file, falls back to expanding
                // the list from the resource arrays.
                expandPlaylist();

            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = Audio237016.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio237016.this.getShuffleMode();
                Playlist tempPlaylist = Audio237016_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio237016.this.syncPlaylist(playlist);
                    Audio237016.this.refreshList();
                    applyModes();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isDebugEnabled();
                }

                // The refresh progress view is collapsed whether or not a playlist arrived.
                Audio237016.this.hideRefreshAction();

            } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String name = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio237016.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Action strings must match the ones AudioService and Audio237016_PlaylistManager broadcast;
     * onStart builds the receivers' IntentFilters from these same constants.
     */
    private static final String ACTION_POSITION_CHANGED = "com.BelvoBex.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.BelvoBex.broadcast.TRACK_CHANGED";
    private static final String ACTION_STATE_CHANGED = "com.BelvoBex.broadcast.STATE_CHANGED";
    private static final String ACTION_ERROR = "com.BelvoBex.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.ERROR";
    /**
     * A context-menu item id of -1 is not a track position, so onContextItemSelected passes such
     * items straight to the superclass.
     */
    private static final int ID_NONE = -1;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; the maximum age passed to loadPlaylist for a
     * saved playlist file in onCreate and onRestart.
     */
    private static final long ONE_DAY = 86400000L;

    private static boolean resumeEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable is its only user.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 until onCreate fills in LabelFormatter's default; the share actions use it for their
     * fallback text.
     */
    int labelId = -1;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember
     * one ringtone request across the permission dialogs and the system settings screen; -1 means
     * no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced by applyToolbarColors, which onCreate calls; the initial value only applies before
     * that call.
     */
    private int textColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Set when bindService has been called for the player and cleared in onStop, so onStart and
     * playTrack do not bind twice while a connection is pending.
     */
    private boolean bindRequested = false;
    /**
     * The four menu flags gate both the creation of the context-menu entries and the handling of
     * their selection.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies; it flips on every tick, so the label alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private int rotation = -1;
    /**
     * Mirror of the text last put into the title view. Other code compares it with the no_track
     * string to decide whether the title may be overwritten, and it is saved under "StatusText".
     */
    private String statusText;
    /**
     * The list shown on screen. It can be replaced by manager broadcasts, by the service's own
     * equivalent instance in onServiceConnected, or built from resources in onCreate.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Set when the player connection is made and dropped in onDestroy; almost every playback
     * action is skipped while it is null.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioCacheService cacheService;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask syncTask;
    /**
     * Progress loop: it copies the service position to the seek bar and time label, then reposts
     * itself one second later only while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop ends on its own once playback stops or pauses; updatePlaybackUi
                    // starts a new one when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Reached when onStop has cleared seekBar, so a pending run after the activity
                // stops does not reschedule itself.
                isStopped();
            }
        }
    };
    /**
     * The cache service is reached through the ServiceBinder's serviceRef, and cacheBound tracks
     * the binding so onStop unbinds only what is bound and onStart rebinds only when needed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // setCurrentFile is called before startLoadAndMerge, and both happen as soon as the
            // binding is made, before any cache entry is read.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio237016_cache.dat");

            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackInfoLoader = null;
            isDebugEnabled();
        }
    };
    private boolean serviceBound = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream URL by isNewUrl and saved and restored under "LastBad7Html"; volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * On connection the UI is refreshed from the service, the service and the screen are brought
     * onto one playlist, and a pending auto-play request from the launching intent is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            Audio237016.this.updatePlaybackUi();
            isStopped();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list equivalent to ours, the service's
                // instance is adopted, so both sides share one current index and shuffle order. A
                // non-empty but different list is left playing. If the service holds nothing, our
                // list is handed to it.
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSameAs(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isDebugEnabled());
                        isDebugEnabled();
                        // recyclerView is set in onCreate and its adapter, once present, is always
                        // a PlaylistAdapter created by refreshList.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isDebugEnabled());
                }

                isDebugEnabled();

                // autoPlayTrack comes from the intent's "AutoPlayTrack" extra and is used once: a
                // value of 3 plays track 3 and is then reset to -1, so a reconnection does not
                // restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are repainted after the playlist decision because the modes may fall
            // back to the list's or the service's values.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean pendingAutoPlay;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should appear once the options menu exists;
     * onCreateOptionsMenu applies it and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for lists that the manager has to
     * expand.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Whether the track resources need expanding by the playlist manager; onRestart and onStop
     * only reload or save the playlist when it is set.
     */
    private boolean expandable;
    /**
     * The item whose metadata the progress dialog is fetching; saved as "GettingTrackInfo" so an
     * interrupted fetch can be resumed after recreation.
     */
    AudioItem pendingItem;
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those in
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /* Toggles the visibility of the current time view. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service is bound, a list is loaded and the service's list is equivalent
     * to it; most UI updates and transport requests are guarded by this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns false for null and for the URL stored in lastBadHtml; any other URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
     * none, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean ringtone = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ringtone = Settings.System.canWrite(this);
        }

        return ringtone;
    }

    private void clearPermissionRequest() {
        permissionRequestCode = -1;
    }

    /**
     * Needs a bound cache service and a non-empty file name, and then checks that the file exists
     * at the path the cache service builds for that name.
     */
    private boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Asks the playlist manager service to expand the track resource arrays into a playlist, save
     * it under the playlist file name and broadcast the result, which PlaylistManagerReceiver
     * handles. The refresh progress is shown until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237016.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio237016/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The manager's static current playlist is set to a list built without the resource
        // arrays, carrying folder, source, modes and owner, before the service is started; the
        // receiver later reads the outcome back with getCurrentPlaylist.
        Audio237016_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237016_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237016_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237016_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237016_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237016_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        Audio237016.this.showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237016_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the manager's LOAD action for the saved playlist file. maxAcceptableAge is in
     * milliseconds: onCreate passes ONE_DAY or 0, and onRestart passes ONE_DAY. The manager
     * answers with LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAcceptableAge) {
        Intent intent = new Intent("com.BelvoBex.Audio237016.PlaylistManager.action.LOAD", null, this, Audio237016_PlaylistManager.class);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237016_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAcceptableAge);

        startService(intent);
    }

    /**
     * Before the options menu exists, refreshItem is null, so the request is only recorded in
     * startProgressWhenReady for onCreateOptionsMenu to apply later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show progress for a
     * finished operation.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isReady() {
        return true;
    }

    private static boolean isStopped() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty text
     * and then reused with new text on each call.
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
     * The view is looked up on first use and cached; a layout without it leaves the call with no
     * effect.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {totalTimeView = (TextView) findViewById(R.id.time_total);}
        if (totalTimeView != null) {totalTimeView.setText(text);}
    }

    /**
     * Central refresh of the playback controls. When this screen's list is playing it fills the
     * seek bar, times and title from the service and wires user seeking; otherwise every control
     * returns to its idle state.
     */
    private void updatePlaybackUi() {
        int progress = 0;

        // The seek bar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // The seek bar's maximum is the track duration, so progress values and seekTo
                // positions share the service's time unit.
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is written only when no title is shown yet or the
                // placeholder is shown, so a title set by a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(Audio237016.this.getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                progress = audioService.getPosition();
                // A position of -1 means the service cannot report one; the bar and label then
                // show zero.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                progress = audioService.getDuration();
                setTotalTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // The one-second progress loop is started only while the service is actually
                // playing; a paused track shows a fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call. Only user drags seek, and only
            // while this list is playing; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Idle state: disabled bar at zero, play button, "0:00" for both times, the no_track
            // placeholder as title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(Audio237016.this.getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {currentTimeView = (TextView) findViewById(R.id.time_current);}
        if (currentTimeView != null) {currentTimeView.setText(text);}
    }

    private void resetProgress() {
        if (seekBar == null) {seekBar = (SeekBar) findViewById(R.id.seekbar);}
        if (seekBar != null) {seekBar.setProgress(0);}
        setCurrentTime("0:00");
    }

    /**
     * Ends the blinking once the time label has been found, and leaves the label shown.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
     * and this screen's list is the one playing; for example, playing=true while the service plays
     * another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {playButton = (ImageButton) this.findViewById(R.id.play);}
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {pauseButton = (ImageButton) this.findViewById(R.id.pause);}
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so placeholder comparisons and
     * the saved state stay correct.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (titleView == null) {titleView = (TextView) this.findViewById(R.id.track_title);}
        if (titleView != null) {titleView.setText(text);}
    }

    /**
     * cacheColor -1 means "no colour supplied": the text colour is then taken from the toolbar
     * theme. When no toolbar theme exists, textColor keeps its previous value.
     */
    private void applyToolbarColors(int cacheColor) {

        if (cacheColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                cacheColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = cacheColor;
            }
        } else {
            textColor = cacheColor;
        }

        // Shuffle and repeat indicators use the toolbar theme's dimmed colour, so that "off"
        // looks weaker than the full text colour used for "on".
        indicatorColor = textColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView;

        // The play, pause, previous and next icons and the title and time labels get the full text
        // colour; only the shuffle and repeat indicators get indicatorColor.
        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);}

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);}

        TextView textView;

        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {textView.setTextColor(textColor);}

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {textView.setTextColor(textColor);}

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);}

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);}

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);}

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);}

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {textView.setTextColor(textColor);}
    }

    /**
     * Reads the effective modes, with stored preferences winning, and repaints both indicators;
     * called after playlist swaps and on service connection.
     */
    private void applyModes() {
        ShuffleMode mode1 = getShuffleMode();
        Audio237016.this.updateShuffleIndicator(mode1);

        RepeatMode mode2 = getRepeatMode();
        Audio237016.this.updateRepeatIndicator(mode2);
    }

    /**
     * Hands a playlist to the audio service. When the service already plays an equivalent list
     * held as a different object, the service's current track is located in the new list first, so
     * replacing the list does not jump to another track.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {

            // Playlist.checkConsistency() is called before the comparisons below.
            Playlist.checkConsistency();

            // If the service holds this exact activity list, nothing needs reconciling and only
            // the playback state is copied below.
            if (!playerPlaylist.equals(this.playlist)) {
                // A list that is not equivalent to the service's list is not handed over at all,
                // so whatever the service is playing keeps playing.
                if (!playerPlaylist.isSameAs(playlist)) {
                    return;
                }

                // Example: the service is on index 5. If the new list has the same item at 5,
                // index 5 is kept. If an insertion moved it to 6, indexOf finds 6. If neither
                // identity nor URI matches, track becomes -1, isValidIndex rejects it and the
                // list's own current index stays.
                int track = playerPlaylist.getCurrentIndex();
                // The player's index is trusted only when the new list's item there matches what
                // the service reports as current. Otherwise the item is searched in the new list,
                // first by identity and then by URI.
                if (track == -1 || !playlist.isValidIndex(track) ||
                    !AudioItem.areSame(playlist.getItem(track), audioService.getCurrentItem())) {

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        track = playlist.indexOf(item);
                        if (track == -1) {
                            track = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        track = -1;
                    }
                }

                if (playlist.isValidIndex(track)) {
                    playlist.setCurrentIndex(track);
                }
            }

            // The copied state is what saveListPosition later stores under "playerState".
            playlist.playbackState = audioService.getState();
        }

        // Reached when the service has no list, holds this same list, or holds an equivalent list
        // whose index has just been reconciled.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Puts the current list into the manager's static slot and starts its SAVE action for the
     * playlist file; the manager reports the outcome with the SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237016.PlaylistManager.action.SAVE", null, this, Audio237016_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237016_playlist.json");

        Audio237016_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        String key = "com.BelvoBex.AudioActivity";
        return this.getSharedPreferences(key, MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL, so null is returned only when no preferences object is
     * available. valueOf throws if the stored text is not a ShuffleMode name.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                                          ShuffleMode.SEQUENTIAL.name());

            mode = ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * A missing key gives OFF, so null is returned only without a preferences object; valueOf
     * throws for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                                          RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * A missing "listIndex" gives 0, which scrolls to the top of the list.
     */
    private void restoreListPosition() {
        // This uses the activity-private preferences, which are separate from getPrefs' shared
        // "com.BelvoBex.AudioActivity" file that holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with the playback state and current track of the list
     * when one is loaded. commit writes synchronously, which matters because onPause calls this
     * just before the activity may be killed.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Applies a shuffle mode to both this screen's list and the service's list, repaints the
     * indicator, stores the choice and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist tempPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
            // Example: when the service holds this same list object, it was already shuffled
            // above, hasSameOrder is true and it is not shuffled a second time. A separate service
            // list is reshuffled. With no activity list, the service list is always reshuffled.
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !tempPlaylist.hasSameOrder(playlist) : true)) {
                tempPlaylist.shuffle();
            }
        }

        Audio237016.this.updateShuffleIndicator(mode);

        // Stored so getShuffleMode, which reads preferences first, returns this mode from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's list, repaints the indicator,
     * stores the choice and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        Audio237016.this.updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first; because loadShuffleMode falls back to SEQUENTIAL for a missing key,
     * the list's and the service's modes are used only when no preferences object exists.
     */
    private ShuffleMode getShuffleMode() {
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
     * As with shuffle, the stored preference wins, and the list, service and OFF fallbacks apply
     * only when loadRepeatMode returns null.
     */
    private RepeatMode getRepeatMode() {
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
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor; SHUFFLE keeps the current
     * drawable and uses the full textColor, so "on" stands out against "off".
     */
    private void updateShuffleIndicator(ShuffleMode mode) {

        ImageButton imageView = (ImageButton) Audio237016.this.findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = textColor;
                    break;

                default:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in textColor, and
     * ALL_TRACKS the repeat icon with the textColor filter applied after the switch, so it differs
     * from OFF only in colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {

        ImageView imageView = (ImageView) Audio237016.this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio237016.this, R.attr.colorPrimary));
                    color = textColor;
                    break;

                default:
                    imageView.setImageDrawable(Audio237016.this.getResources().getDrawable(
                                                   R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Shows a message with positive/negative buttons, used to explain permission requests. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog some other way reaches cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either an explanation
     * dialog or the system prompt follows, and the result arrives in onRequestPermissionsResult.
     * With it, SetRingtoneService starts at once and the pending request is cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation is shown first only when Android reports that the user has already
            // declined once; its Yes button then makes the same system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio237016.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                        } else {
                            clearPermissionRequest();
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        clearPermissionRequest();
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
        // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other code starts nothing.
        switch (requestCode) {
            case 1:
                startRingtoneService(trackIndex, 1);
                break;
            case 2:
                startRingtoneService(trackIndex, 2);
                break;
            case 3:
                startRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen that grants this package write-settings
     * access. The outcome comes back through onActivityResult with request code 50, which
     * continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The settings screen expects a "package:" URI naming the app whose access is
                    // being changed.
                    intent.setData(Uri.parse("package:com.BelvoBex"));
                    Audio237016.this.startActivityForResult(intent, 50);
                } else {
                    clearPermissionRequest();
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                clearPermissionRequest();
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index, that the item
     * is not a live stream, and telephony for the ringtone type. The first failing check shows a
     * long toast; if all pass, the item, asset folder and type go to SetRingtoneService.
     */
    private void startRingtoneService(int trackIndex, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String errorString = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(Audio237016.this, errorString, Toast.LENGTH_LONG).show();
                        return;

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio237016.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);

                        return;
                    }

                } else {
                    Toast.makeText(Audio237016.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

            } else {
                Toast.makeText(Audio237016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String errorString = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio237016.this, errorString, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Creates the adapter on first call and otherwise points it at the current list, then restores
     * the saved scroll position. If the service is bound, a requested auto-play is carried out.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237016);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean play = false;

            // Auto-play starts only when the service is stopped, or paused on another playlist;
            // playback already running, or paused on this list, is never interrupted. Example:
            // paused on this list with autoPlayTrack 2 plays nothing, but autoPlayTrack is still
            // reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playingAppPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    play = true;
                } else if (audioService.isPaused() && !playingAppPlaylist) {
                    play = true;
                }
                if (play) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingAppPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    play = true;
                } else if (audioService.isPaused() && !playingAppPlaylist) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks the track current in this screen's list, looks the item up through the adapter and
     * gives up if it has none. Otherwise the list goes to the service and a play intent with
     * TRACK_INDEX is started. If the player is not bound, the same intent is also used to bind it.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem playlistItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(index);
        }

        if (playlistItem == null) {return;}

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            Audio237016.this.titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent = null;

        if (id == R.id.play) {

            if (audioService != null) {

                // Play always hands this screen's list to the service first, then plays the list's
                // current track, or track 0 when no list is loaded.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When this list is not the one playing, Previous and Next only move the current index
            // in the list and redraw the rows; playback is not started.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(Audio237016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio237016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // The shuffle button toggles between the two modes; anything other than SEQUENTIAL
            // counts as on.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                String info = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(ShuffleMode.SHUFFLE, info);
            } else {
                String info = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(ShuffleMode.SEQUENTIAL, info);
            }

        } else if (id == R.id.indicator_repeat) {

            String info;
            RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast
            // names the new mode.
            switch (mode) {
                case OFF:
                    info = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, info);
                    break;

                case ONE_TRACK:
                    info = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, info);
                    break;

                case ALL_TRACKS:
                    info = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, info);
                    break;

                default:
            }
        }
    }

    /**
     * The accepted values match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4); the request-code mappings elsewhere only produce these three.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentActivityClassNamesList = getResources().getStringArray(R.array
                                                .activity_000_classes);

        return parentActivityClassNamesList;
    }

    /**
     * The share item is forced onto the toolbar with its icon. The refresh item is kept only for
     * expandable lists, and a progress request recorded before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = this.getMenuInflater();
        MenuItem menuItem;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task, interrupting it, and drops the service and pending-item
     * references; the service bindings themselves were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are handled here return true; any other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can restore it once
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (id == R.id.share) {

            // Share text comes from the service's now-playing text, with the item URI appended for
            // remote items. Without a service track it is built from this list's current item; if
            // still empty, it names the screen's label. Example: title "Song" from a remote URI
            // gives the listening_to text for "Song", then a space and the URI.
            String info = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                    Audio237016.this.getString(R.string.no_track))) {
                    info = Audio237016.this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null) {
                    if (trackItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += trackItem.uri;
                    }
                }
            } else if (this.playlist != null) {
                int index = this.playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem item1 = this.playlist.getCurrentItem();
                    info = buildNowPlayingText(item1);
                }
            }
            if (info.length() == 0) {
                String feedTitle = LabelFormatter.getLabel(this, labelId);
                info = Audio237016.this.getString(R.string.listening_to, feedTitle);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, info);
            Audio237016.this.startActivity(sendIntent);
            handled = true;

        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode has been applied.
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);

        } else if (id == R.id.shuffle_mode_on) {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);

        } else if (id == R.id.repeat_mode_off) {

            // The repeat items act only when a playlist is loaded; otherwise they fall through to
            // the superclass.
            if (playlist != null) {
                RepeatMode mode = RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                RepeatMode mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                RepeatMode mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {

        return Audio237016.activityHelper.isReachable(this, "material");
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now granted and a request is still pending, the flow continues with the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    clearPermissionRequest();
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and the list, restores saved state, then chooses how to obtain the
     * playlist. While the manager is busy it waits for broadcasts; expandable resources are loaded
     * from the saved file; plain resources are built directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237016_activity_title);

        {
            // The music_controls layout replaces the stub; with NO_ID the inflated root keeps the
            // id from its own layout, which onToolbarSwatchReady looks up later.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View view = stub.inflate();
                if (view == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        if (playButton == null) {playButton = (ImageButton) this.findViewById(R.id.play);}
        if (playButton != null) { playButton.setOnClickListener(this);}

        if (pauseButton == null) {pauseButton = (ImageButton) this.findViewById(R.id.pause);}
        if (pauseButton != null) { pauseButton.setOnClickListener(this);}


        ImageButton imageButton;
        imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {imageButton.setOnClickListener(this);}

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {imageButton.setOnClickListener(this);}

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null){ imageButton.setOnClickListener(this);}

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {imageButton.setOnClickListener(this);}

        Intent intent;

        // The RecyclerView must exist in the layout: refreshList, playTrack and several receivers
        // use it without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = LabelFormatter.getDefaultLabelId(this);
        }

        /* True while track info is shown or being fetched; the playlist is then reloaded without age limit. */
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means a metadata fetch was under way when the activity was destroyed;
            // its progress dialog is restored as a managed dialog and onPrepareDialog starts the
            // fetch again.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play; any other value is the track to play once the service
            // connects or the list is refreshed.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // When the manager is already loading, no second request is sent; the result comes through
        // PlaylistManagerReceiver.
        if (!Audio237016_PlaylistManager.isLoading(this)) {
            expandable = Playlist.isExpandable(this,
                                               R.array.Audio237016_track_types, R.array.Audio237016_track_files);

            if (expandable) {
                needRefreshAction = true;
                // Example: on a normal start the saved file is accepted up to ONE_DAY old. If the
                // track info dialog was showing or being fetched before recreation, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.folder = "Audio237016/playlist_10";

                expander = expander.fromResources(this, R.array.Audio237016_track_files,
                                              R.array.Audio237016_track_titles,
                                              R.array.Audio237016_track_descriptions,
                                              R.array.Audio237016_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // Non-expandable resources are turned into a list synchronously, so the list is
                // shown without waiting for the manager.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the saved expandable and needRefreshAction values are kept; only a
            // fresh start computes them again.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                                                   R.array.Audio237016_track_types, R.array.Audio237016_track_files);
                needRefreshAction = expandable;
            }

            // An expansion already running in the manager shows the refresh progress, deferred
            // until the menu exists.
            if (Audio237016_PlaylistManager.isExpanding(this)) {
                Audio237016.this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                          .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no colour was supplied, so the toolbar theme colours apply until
        // onToolbarSwatchReady provides real ones.
        applyToolbarColors(-1);
    }

    /**
     * -1 for toolbarColor means none, and the controls background is then left unchanged.
     * iconColor goes straight to applyToolbarColors, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the listening_to text for an item: the title followed by the non-empty parts among
     * album, artist and year in parentheses, then the URI for remote items. Without a title the
     * URI alone is used. Example: title "Song", artist "Band", year "1999" and no album give "Song
     * (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        String trackTitle;
        String trackAlbum;
        String trackArtist;
        String trackYear;

        boolean haveAlbum;
        boolean haveArtist;
        boolean haveYear;

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null &&
                trackTitle.length() > 0) {
                trackAlbum = item.album;
                trackArtist = item.artist;
                trackYear = item.year;

                haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                haveArtist = trackArtist != null && trackArtist.length() > 0;
                haveYear = trackYear != null && trackYear.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle = trackTitle + " (";

                    if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }

                    } else if (haveArtist) {
                        trackTitle += trackArtist;
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }

                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                trackTitle = item.uri;
                if (trackTitle != null &&
                    trackTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when it closes; dialog 3 is the
     * indeterminate progress shown while metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops and forgets the task; removeDialog drops
                        // the cached managed dialog, so the next showDialog(3) creates a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2, fills in the saved metadata fields, hiding the heading, line and text of each
     * empty one. For dialog 3, starts the metadata task that suits the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Fields are filled only while showingTrackInfo is set and the dialog view exists;
            // otherwise the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String message;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        message = this.trackInfoTitle;
                    } else {
                        message = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(message);
                }

                View divider1 = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (divider1 != null) {divider1.setVisibility(View.VISIBLE);}
                    if (divider2 != null) {divider2.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {divider1.setVisibility(View.GONE);}
                    if (divider2 != null) {divider2.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }


                divider1 = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (divider1 != null) {divider1.setVisibility(View.VISIBLE);}
                    if (divider2 != null) {divider2.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {divider1.setVisibility(View.GONE);}
                    if (divider2 != null) {divider2.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                divider1 = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (divider1 != null) {divider1.setVisibility(View.VISIBLE);}
                    if (divider2 != null) {divider2.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {divider1.setVisibility(View.GONE);}
                    if (divider2 != null) {divider2.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (divider1 != null) {divider1.setVisibility(View.VISIBLE);}
                    if (divider2 != null) {divider2.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {divider1.setVisibility(View.GONE);}
                    if (divider2 != null) {divider2.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                divider1 = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description comes last: when it is empty or its text view is missing, the method
                // returns before the scroll offset is restored.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (divider1 != null) {divider1.setVisibility(View.VISIBLE);}
                    if (divider2 != null) {divider2.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (divider1 != null) {divider1.setVisibility(View.GONE);}
                    if (divider2 != null) {divider2.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                    return;
                }

                // The scroll is posted so it runs after the dialog has laid out its content;
                // scrolling earlier would be limited by an unmeasured view.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {

            // Live streams use StreamInfoTask2, unless their URL equals lastBadHtml, in which case
            // empty info is shown at once. Asset items use AssetInfoTask on a file descriptor, and
            // other items use StreamInfoTask on the URI. pendingItem stays set until showTrackInfo
            // clears it.
            final AudioItem item = this.pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {

                    if (isNewUrl(item.uri)) {

                        this.pendingItem = item;
                        StreamInfoTask2.Listener listener = new Audio237016$TrackInfoListener(this, item);

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback listener = new Audio237016$TrackInfoCallbackImpl(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String audioFilename = item.uri;
                            // Asset paths are folder plus "/" plus file name; for example
                            // "Audio237016/playlist_10" and "track.mp3" give
                            // "Audio237016/playlist_10/track.mp3". An empty folder leaves the file
                            // name alone.
                            String assetFolder = playlist != null ? playlist.folder : "Audio237016/playlist_10";
                            String path = audioFilename;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + audioFilename;
                            }
                            assetFileDescriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                            }
                        }

                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so an error task is posted to
                // the handler.
                if (handler != null) {handler.post(new Audio237016$ShowErrorTask(this));
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the UI work to the main-thread handler.
     * That work removes the progress dialog, stores the metadata, resets the scroll offset and
     * shows the info dialog, so a caller on any thread can use it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Audio237016.this.removeDialog(3);
                Audio237016.this.applyTrackInfo(item, trackInfo);
                Audio237016.this.trackInfoScrollY = 0;
                Audio237016.this.showingTrackInfo = true;
                Audio237016.this.showDialog(2);
                Audio237016.this.isNewUrl(item.uri);
            }
        });
    }

    /**
     * With empty info, compared by reference with TrackInfo2.empty(), only the item title is
     * shown. Otherwise the song title follows the item title after a blank line, and a block of
     * stream statistics is built line by line. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            StringBuilder info;
            String line = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            info = new StringBuilder();
            // A non-zero status selects the online text; 0 selects the offline text.
            if (trackInfo.status != 0) {
                info.append(getString(R.string.metadata_status_online)).append(line);
            } else {
                info.append(getString(R.string.metadata_status_offline)).append(line);
            }
            info.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(line);
            info.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(line);
            info.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(line);
            info.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
            shoutcast = info.toString();
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes each time the
     * menu is shown, so changes made with the indicator buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id
                         .shuffle_mode_on;
                MenuItem menuItem1 = subMenu.findItem(id);
                if (menuItem1 != null) {menuItem1.setChecked(true); }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }

                MenuItem menuItem1 = subMenu.findItem(id);
                if (menuItem1 != null) {menuItem1.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone types 1, 2 and 4 as in ensureStoragePermission; a denial starts
     * nothing. The pending request is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed. If the manager last expanded the list, it is expanded
     * again; if it last saved, the file is reloaded with a one-day age limit. Any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio237016_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's group id names the action and its item id is the track position;
     * onContextItemSelected relies on both. No entries are added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check that
            // startRingtoneService makes for the ringtone type.
            if (ringtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the entry's group; the item id is the track position. Group 6 opens track
     * info, and the remaining groups either act or pass to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id != Audio237016.ID_NONE) {
            int group = menuItem.getGroupId();
            AudioItem item = null;

            if (group != 6) {
                switch (group) {
                    case 1:
                        // Ringtone, notification and alarm entries first need write-settings
                        // access and then storage permission; each step can pause for a dialog or
                        // settings screen and resumes through onActivityResult or
                        // onRequestPermissionsResult.
                        if (ringtoneMenu) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;

                    case 2:
                        if (notificationMenu) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;

                    case 3:
                        if (alarmMenu) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;

                    case 4:
                        if (shareMenu) {
                            String info;
                            Intent sendIntent = null;
                            AudioItem item1;

                            if (this.playlist != null) {
                                item1 = this.playlist.getItem(id);
                                if (item1 != null) {
                                    info = buildNowPlayingText(item1);
                                    if (info.length() == 0) {
                                        String label = LabelFormatter.getLabel(this, labelId);
                                        info = this.getString(R.string.listening_to, label);
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                                } else {
                                    Toast.makeText(Audio237016.this, R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio237016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                this.startActivity(sendIntent);
                            }
                        }
                        break;

                    // Download-and-play for remote non-live items. A PendingIntent for the
                    // service's PLAY action carries the index, playlist id, manager prefix, title
                    // and a second PendingIntent that reloads the playlist file. It goes to the
                    // cache service directly, or inside a DOWNLOAD intent when the cache service
                    // is not bound.
                    case 11:
                        if (playlist != null && (item = this.playlist.getItem(id)) != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras are
                            // otherwise treated as the same one and would overwrite each other.
                            int requestId = IdGenerator.next();
                            String title = item.title;
                            Intent activityIntent = new Intent("com.BelvoBex.audio.action.PLAY",
                                                  null, this, AudioService.class);
                            activityIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
                            activityIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                activityIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID",
                                                        playlist.id);
                            }

                            activityIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio237016_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                activityIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio237016_PlaylistManager.createLoadIntent(this,
                                                "Audio237016_playlist.json");
                            activityIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent activityPendingIntent = PendingIntent.getService
                                                                  (this, requestId, activityIntent, 0);
                            if (activityPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri,
                                                   false, true, activityPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                               null, this.getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", activityPendingIntent);
                                    this.startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio237016.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Download only, again limited to remote non-live items; without a bound cache
                    // service a DOWNLOAD intent with AUTOPLAY false is sent instead.
                    case 12:
                        if (playlist != null && (item = this.playlist.getItem(id)) != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                                           null, this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(item.uri);
                            }
                        }
                        break;

                    // Cancelling a download needs the bound cache service; without it the entry
                    // has no effect.
                    case 13:
                        if (playlist != null && cacheService != null && (item = this.playlist.getItem(id)) != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                        break;

                    // Deletion goes to the bound cache service or, when unbound, through a DELETE
                    // intent naming the item's URI.
                    case 19:
                        if (playlist != null && (item = this.playlist.getItem(id)) != null) {
                            if (cacheService == null) {
                                Intent intentCache =
                                    new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                               null, this.getApplicationContext(),
                                               AudioCacheService.class);
                                intentCache.putExtra("com.BelvoBex.extra.FROM_URI",
                                                     item.uri);
                                startService(intentCache);
                            } else {
                                cacheService.deleteFromCache(item.uri);
                            }
                        }
                        break;

                    // Pause and stop act only when the chosen row is the current track of this
                    // list and that list is the one playing.
                    case 16:
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // For the current track of the playing list, playback is moved to position 0;
                    // for any track the cache service's size for its URI is reset to 0. Rows are
                    // redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean needUpdate = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {cacheService.setItemSize(playlist.getItemUri(id), 0);}
                                needUpdate = true;

                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                                needUpdate = true;
                            }

                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                item = this.playlist.getItem(id);
                if (item != null) {
                    pendingItem = item;
                    Audio237016.this.showDialog(3);
                }
            }
            // True is returned for every group handled here, even when its preconditions failed
            // and nothing happened.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Binds both services when needed, registers the three receivers and shows the idle or playing
     * controls. The service connections finish later, and onServiceConnected then refreshes the UI
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Checking bindRequested as well as serviceBound avoids a second bind while the first
        // connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            bindRequested = true;
            intent = new Intent("com.BelvoBex.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        Audio237016.this.updatePlaybackUi();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, covering cases where the activity is later killed
     * without onStop running.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services and unregisters the receivers. Cached views and refresh and blink
     * state are then cleared for the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The saving check keeps onStop from queuing a second save while one is still running in
        // the manager.
        if (expandable &&
                !Audio237016_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar cleared, a progress runnable still pending exits without reposting, and
        // updatePlaybackUi looks both views up again on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlink();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fields that onCreate reads back; key names must match exactly, including
     * "LastBad7Html" and "GettingTrackInfo". The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                            this.startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.expandable);
        outState.putString("StatusText", this.statusText);
    }
}
