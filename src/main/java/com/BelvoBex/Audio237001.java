/*
 * Shows one audio playlist in a RecyclerView under a control bar and drives two bound services:
 * AudioService plays tracks and AudioCacheService keeps downloaded copies. onCreate either builds
 * the playlist from resource arrays or asks Audio237001_PlaylistManager to load or expand it, and
 * the result comes back as a local broadcast that PlaylistManagerReceiver applies to the list and
 * merges into the player. onStart binds both services and registers the receivers, and onStop
 * undoes both, so broadcasts reach the activity only between those calls. Player broadcasts and
 * refreshPlaybackUi keep the seek bar, times, title and play/pause buttons in step. Per-row
 * context menus fetch track info through dialog 3 and then dialog 2, set ringtone-type sounds
 * after permission checks, share, download and control playback. Repeat and shuffle modes are
 * stored in preferences, and these take priority over the playlist or service values.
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

public class Audio237001 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Shared by every instance; in the shown code only isParentReachable uses it, to test
     * reachability for the "material" key.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Colour from the toolbar swatch, stored only when onToolbarSwatchReady receives a value other
     * than -1, and used as the music controls bar background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText" and compared with the no_track string to decide whether a new now-playing text
     * may overwrite the title.
     */
    private String statusText;

    /**
     * Player service taken from the binder in playerConnection. It is null until the first
     * connection, and onDestroy clears it, so every use is null-checked; serviceBound alone does
     * not say whether this field is set.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered with broadcastManager. onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null, so repeated onStart
     * calls never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection on connect and cleared on disconnect or in onStop. onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;

    /**
     * Cache service from the binder. CacheSyncTask, isCachedFilePresent and several context menu
     * cases use it directly, and fall back to intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate before onStart can run. All three receivers register on it, so they get
     * only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background sync of cache records; onStop cancels it with interrupt and clears the field so
     * no result reaches a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads the description scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info description. It is saved with the instance state, restored
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the text of dialog 2. fillTrackInfo sets them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides the heading, line and
     * text of any section whose string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status text built by fillTrackInfo from TrackInfo2 counters, or empty when
     * no stream data came back.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being fetched for dialog 3. It is saved as the parcelable
     * "GettingTrackInfo", and when one is restored onCreate treats track info as showing.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch, one of StreamInfoTask2, AssetInfoTask or StreamInfoTask. Cancelling
     * dialog 3 and onDestroy cancel it with interrupt, and showTrackInfo clears it once results
     * arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared against a track URI by isNewBadHtml and saved under "LastBad7Html". It is volatile
     * so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track types in the resource arrays need expansion by the playlist manager. It
     * decides whether onCreate loads or builds the playlist, and whether onStop saves and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * One-shot flag: once both the playlist and the player service exist, refreshList or
     * onServiceConnected plays track 0 and clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which sets it back
     * to false.
     */
    private boolean pausedForRetain;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is found in onCreateOptionsMenu only when needRefreshAction is
     * set and is null otherwise, so showRefreshItem must defer its animation until the menu
     * exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh progress should start once refreshMenuItem exists;
     * onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onCreate uses it to choose a zero max age for loadPlaylist.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects; no other shown code reads or writes it.
     */
    private TrackInfoLoader infoDialogTask;

    /**
     * The seek bar and the time, title and button views below are looked up lazily. onStop and
     * playTrack null some of them so the next use finds the current views again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate replaces it with LabelFormatter.getDefaultLabelId, and share text
     * passes it to LabelFormatter.getLabel when a track has no description.
     */
    int themeColor = -1;

    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * It doubles as the runtime permission request code, so onRequestPermissionsResult can map the
     * answer back.
     */
    private int pendingPermRequest = -1;

    /**
     * Playlist index the pending sound request applies to; -1 when nothing is pending. It is
     * always reset together with pendingPermRequest.
     */
    private int pendingPermResult = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new mode message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Starting colour until applyToolbarTheme resolves the theme colour; applyToolbarTheme(-1)
     * runs at the end of onCreate.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    // whether the player service is bound
    private boolean serviceBound = false;

    // whether binding to the player service has been requested
    private boolean bindingRequested = false;

    /**
     * The four allowed flags gate both the matching context menu entries and the handler branches
     * in onContextItemSelected, so an entry shown by mistake still does nothing.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true, it is pinned to the
     * action bar.
     */
    private boolean shareOptionVisible = true;

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent extra "AutoPlayTrack", -1 for none. It is used once,
     * by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the player's when the binding completes, then
     * handles any pending auto-play. The UI is refreshed first so the seek bar and title reflect
     * whatever the service is already playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceRef; later checks still test
            // audioService for null before using it.
            Audio237001.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio237001.this.serviceBound = true;
            Audio237001.this.refreshPlaybackUi();
            // A paused player that holds this playlist makes the current time text blink at once,
            // without waiting for a state broadcast.
            if (Audio237001.this.audioService != null && Audio237001.this.isPlayingCurrentPlaylist()
                    && Audio237001.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio237001.this.startBlink();
            }

            // reset the current song and playlist based on the definition in the playlist
            if (Audio237001.this.playlist != null && Audio237001.this.audioService != null) {
                Playlist current = Audio237001.this.audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance, so the list, the current index and the playback
                // state all come from one object. A non-empty playlist that is not the same is
                // left in the service untouched.
                if (current != null && current.size() != 0) {
                    if (Audio237001.this.playlist.isSameAs(current)) {
                        Audio237001.this.playlist = current;
                        Audio237001.this.audioService.startIndex = 0;
                        Audio237001.this.audioService.setAutoPlay(false);
                        // The adapter must be pointed at the adopted instance too, or rows would
                        // show the discarded playlist's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio237001.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // the service has no playlist, so give it ours
                    Audio237001.this.audioService.setPlaylist(Audio237001.this.playlist);
                    Audio237001.this.audioService.startIndex = 0;
                    Audio237001.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent beats autoPlayPending, and both are one-shot.
                // For example, AutoPlayTrack 2 plays index 2, then autoPlayTrack becomes -1 and
                // autoPlayPending false, so a later reconnect does not restart playback.
                if (Audio237001.this.autoPlayTrack >= 0) {
                    Audio237001.this.playTrack(Audio237001.this.autoPlayTrack);
                    Audio237001.this.autoPlayTrack = -1;
                    Audio237001.this.autoPlayPending = false;
                } else if (Audio237001.this.autoPlayPending) {
                    Audio237001.this.playTrack(0);
                    Audio237001.this.autoPlayPending = false;
                }
            }
            // Runs last because getShuffleMode and getRepeatMode fall back to the playlist or
            // service only after the stored preference.
            Audio237001.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio237001.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service gets the shared cache file name first and then the
            // activity's own cache file, in that order.
            Audio237001.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio237001.this.cacheBound = true;
            Audio237001.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio237001.this.cacheService.startLoadAndMerge("Audio237001_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared here as well as by onStop, so onStart rebinds after the service goes away
            // unexpectedly.
            Audio237001.this.cacheBound = false;
            Audio237001.this.infoDialogTask = null;
        }
    };

    /**
     * Each tick toggles the current time text between visible and invisible. Paused states start
     * the timer and stopBlink stops it, leaving the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick before the first time
            // update does nothing.
            if (Audio237001.this.currentTimeView != null) {
                Audio237001.this.currentTimeView.setVisibility(Audio237001.this.blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                Audio237001.this.blinkVisible = !Audio237001.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so the chain ends by itself after pause or stop. refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio237001.this.audioService == null)
                return;
            if (Audio237001.this.seekBar != null) {
                int time = Audio237001.this.audioService.getPosition();
                // -1 means the service has no position. SeekBar clamps a negative progress to its
                // minimum, so the bar shows the start and the text is forced to "0:00".
                if (time != -1) {
                    Audio237001.this.seekBar.setProgress(time);
                    Audio237001.this.setCurrentTime(TimeFormatter.format(time));
                } else {
                    Audio237001.this.seekBar.setProgress(time);
                    Audio237001.this.setCurrentTime("0:00");
                }
                // update again if we're still playing
                if (Audio237001.this.audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view's handler.
                    Audio237001.this.seekBar.postDelayed(Audio237001.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles cache records for every playlist item with the files on disk and with the
     * player's current item, off the main thread. It returns true if any record changed, so
     * onPostExecute redraws the list only then. The activity field must be set before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio237001 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both preferences are read once per run. With saving off, every flagged or
                // DOWNLOADED record is treated as having no saved file.
                final boolean keepSavedFiles = CachePrefs.isCacheEnabled();
                final boolean resumeDownloads = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // Only the player's current item may legitimately be PLAYING or STREAMING.
                    // When another playlist is playing, AudioItem.empty() is used for the
                    // comparison and isPlayingCurrent is false, so no item here keeps those
                    // states.
                    final boolean isPlayingCurrent = this.activity.playlist
                            .isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentMediaItem = isPlayingCurrent ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int itemCount = this.activity.playlist.size();
                    // The loop checks isCancelled before every item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = this.activity.playlist.getItem(i);
                        if (mediaItem != null) {
                            final String key = mediaItem.uri;
                            final boolean isSelected = mediaItem.isSameAs(currentMediaItem);

                            if (this.activity.cacheService.containsItem(key)) {
                                // fix stale statuses
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                // Saved-file cases: a flagged record whose file is missing, or
                                // with saving off, loses the flag. An unflagged DOWNLOADED record
                                // gains the flag when its file exists and saving is on, and
                                // otherwise falls back to NONE. For example, with saving on and no
                                // file, a DOWNLOADED record becomes NONE.
                                if (cacheItem.cached) {
                                    if (!(keepSavedFiles && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // keep it in the cache, but make it clear that it isn't saved
                                        this.activity.cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepSavedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED download is restarted only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(mediaItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isSelected)) {
                                    // only the current item should ever be in playing or streaming status
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // make sure current item is marked properly
                            if (isPlayingCurrent && isSelected) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // the audio service is not bound
                    final int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = this.activity.playlist.getItem(i);
                        if (mediaItem != null) {
                            final String key = mediaItem.uri;
                            if (this.activity.cacheService.containsItem(key)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (keepSavedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepSavedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a completed run that changed something and only while
            // the RecyclerView still exists.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter old = this.activity.recyclerView.getAdapter();
                if (old != null) {
                    old.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar and the list. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so another playlist's state never shows
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Audio237001 activity = Audio237001.this;
            if (!activity.isPlayingCurrentPlaylist())
                return;

            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                // show the appropriate status
                final String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the service must always
                // send a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops any blink and resets progress, so
                    // the bar starts at "0:00" for the new track.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text, which stays visible.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the duration and restarts the once-a-second
                        // progress updater.
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlink();
                        break;
                    case Paused:
                        // blink the time while paused
                        activity.updatePlayPauseButtons(false);
                        activity.startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so their per-item state follows the
                // player.
                final RecyclerView.Adapter old = activity.recyclerView.getAdapter();
                if (old != null) {
                    old.notifyDataSetChanged();
                }
                return;
            }
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // update position information
                if (activity.seekBar != null) {
                    // A missing extra reads as position 0.
                    final int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the player is stopped and the title shows something other than
                // no_track; for example, a stopped player with title "Song A" gets "" instead of
                // the new text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (activity.audioService != null
                            && activity.audioService.getState() == AudioService.PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing error message leaves the current title as it is.
                    activity.setTrackTitle(errorMessage);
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
     * Handles playlist manager broadcasts: LOADED and EXPANDED install the delivered playlist,
     * NOT_LOADED starts an expansion, ERROR with ERROR_EXPANDING stops the refresh progress, and
     * SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Audio237001 activity = Audio237001.this;

            if ("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // apply the repeat mode and shuffle mode to the loaded playlist
                boolean isPlayingCurrentPlaylist = activity.audioService == null ? false
                        : activity.audioService.getPlaylist() == null ? true
                        : activity.audioService.getPlaylist().isSameAs(activity.playlist);

                // The modes are read before the swap, so the new playlist keeps the modes
                // currently in force.
                final Playlist.RepeatMode repeatMode = activity.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
                // The manager hands the playlist over through a static field rather than the
                // intent; a null value means nothing was delivered and the broadcast is ignored.
                final Playlist newPlaylist = Audio237001_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    // Order matters: merging first carries the current track and state into the
                    // new playlist, so the redrawn list and the saved copy both include them.
                    activity.mergePlaylistIntoService(activity.playlist);
                    activity.refreshList();
                    activity.updateModeIndicators();
                    // Only the LOADED path saves here. expandPlaylist asks the manager to save
                    // after expanding, so the EXPANDED path does not save again.
                    activity.savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        // apply the new playlist to the audio service
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }

                    // now make sure the UI is updated
                    activity.refreshPlaybackUi();
                    // Restores the blink for a paused player, since refreshPlaybackUi does not
                    // start it.
                    if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
                            && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                        activity.startBlink();
                    }
                }
            } else if ("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist wasn't loaded, so we need to expand it
                activity.expandPlaylist();
            } else if ("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = activity.audioService == null ? false
                        : activity.audioService.getPlaylist() == null ? true
                        : activity.audioService.getPlaylist().isSameAs(activity.playlist);

                final Playlist.RepeatMode repeatMode = activity.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
                final Playlist newPlaylist = Audio237001_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    activity.mergePlaylistIntoService(activity.playlist);
                    activity.refreshList();
                    activity.updateModeIndicators();
                    if (isPlayingCurrentPlaylist) {
                        // apply the new playlist to the audio service
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops even when no playlist came back, so the spinner never
                // stays on after an expansion finishes.
                activity.hideRefreshItem();

            } else if ("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.BelvoBex.Audio237001.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING is acted
                    // on.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // give up
                            activity.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; neither the success nor the error action
     * triggers any work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as a click on a row being removed, is ignored.
        if (position < 0)
            return;

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the playlist index as its item id, so onContextItemSelected gets the
        // row back from getItemId. The group id selects the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio; setSoundFromItem
            // checks the same thing again.
            if (this.ringtoneAllowed && this.isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio237001_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted, the sound request saved before
     * leaving is resumed, and that may still ask for storage permission. If access was not
     * granted, the saved request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings permission screen
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermResult != -1) {
                    // we have permission, but were waiting on it
                    this.saveSoundWithPermission(this.pendingPermRequest, this.pendingPermResult);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands this playlist to the service and starts it at
     * the playlist's current index. Prev and next go to the service when it plays this playlist,
     * and otherwise only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is set before the start intent, so the service resolves TRACK_INDEX
                // against this list; with no playlist the index defaults to 0.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist being true guarantees audioService is non-null here.
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // Without a player for this list, only the cursor moves; the highlighted row
                // changes and nothing plays.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An item id of -1 is not a playlist index, so such items go straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        // Track info stores the item and shows dialog 3; onPrepareDialog then starts the fetch
        // that later opens dialog 2.
        if (group == 6) {
            // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (group) {
            // Sound cases 1 to 3 need system write-settings access first; without it the request
            // is stored and the user is asked. The group number doubles as the pending request
            // code.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(1, id);
                    } else {
                        this.requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(2, id);
                    } else {
                        this.requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(3, id);
                    } else {
                        this.requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // The item's description is shared as plain text, falling back to the
                            // app label when it is empty.
                            String title = this.describeTrack(audioItem);
                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, this.themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a PendingIntent that starts AudioService with this track,
            // playlist id, manager prefix, title and a nested playlist reload intent is handed to
            // the cache service. It goes straight to the bound service, or through a DOWNLOAD
            // intent when the service is not bound.
            case 11: {
                // download the item and play it when it is ready
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one, and a later request could reuse an earlier one's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist outerPlaylist = this.playlist;
                        String outerTitle = audioItem.title;
                        Intent trackPlayerIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this,
                                AudioService.class);
                        trackPlayerIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", id);
                        trackPlayerIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (outerPlaylist != null) {
                            trackPlayerIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", outerPlaylist.id);
                        }
                        trackPlayerIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio237001_PlaylistManager.getActionPrefix());
                        if (outerTitle != null && !outerTitle.isEmpty()) {
                            trackPlayerIntent.putExtra("com.BelvoBex.extra.TITLE", outerTitle);
                        }
                        // lets the player reload the playlist if it needs to
                        Intent playlistLoadIntent = Audio237001_PlaylistManager.createLoadIntent(this,
                                "Audio237001_playlist.json");
                        trackPlayerIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent itemIntent = PendingIntent.getService(this, requestCode, trackPlayerIntent, 0);
                        // A null PendingIntent means the player could not be targeted, and the
                        // user is told instead of a download being started.
                        if (itemIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, itemIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", itemIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download the item
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download: the bound cache service is called directly; otherwise a
                        // DOWNLOAD intent with autoplay off starts the service.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel the download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                // play this item in the current list
                this.playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so the menu of any other row cannot stop playback.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 18: {
                // Restart: the current track seeks to 0 and its recorded cache size resets to 0.
                // Any other row only has its recorded size reset, and only when the cache service
                // is bound. The list redraws only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter old = this.recyclerView.getAdapter();
                        if (old != null) {
                            old.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete the downloaded file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; every handled group returns true below,
                // even when its guards skipped the work.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order: broadcast manager, controls and list views, restored state, auto-play request,
     * playlist source, ads, rotation and colours. onStart needs broadcastManager before
     * registering receivers, and refreshList needs recyclerView and layoutManager before a built
     * playlist is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio237001_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub musicControlView = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.music_controls);
            musicControlView.setInflatedId(View.NO_ID);
            if (musicControlView.inflate() == null)
                musicControlView.setVisibility(View.GONE);
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so layout passes can skip measuring
        // it.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = LabelFormatter.getDefaultLabelId(this);
        }
        boolean showTrackInfo;
        // The same keys are written by onSaveInstanceState. A pending info fetch counts as showing
        // track info, so the playlist load below uses a zero max age.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // restore the refresh action item, if necessary
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // what track do we need to start?
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, a broadcast from that work will
        // deliver the playlist, so no new request is made.
        if (!Audio237001_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio237001_track_types,
                    R.array.Audio237001_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // expire every 24 hours
                this.loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from the builtin content of the app
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237001/playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio237001_track_files,
                        R.array.Audio237001_track_titles,
                        R.array.Audio237001_track_descriptions,
                        R.array.Audio237001_track_types);
                // The built playlist takes the stored shuffle and repeat modes and records this
                // class as its owner; refreshList then creates the adapter and handles any
                // auto-play.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start expandability is recomputed, and it also decides whether the
                // refresh item is needed; after recreation the saved values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237001_track_types,
                        R.array.Audio237001_track_files);
            }
            // Shows the refresh progress for an expansion already running.
            if (Audio237001_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // make the volume control switch match the options menu functionality
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // set the default colors immediately; the toolbar swatch updates them later
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
     * Both are created once and filled in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                Audio237001.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio237001.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // getting metadata
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the pending item. Without that, the
                // task could still finish and open dialog 2 after the user backed out.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // cancel the pending task
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio237001.this.pendingTask != null) {
                            Audio237001.this.pendingTask.cancel(true);
                            Audio237001.this.pendingTask = null;
                            Audio237001.this.pendingItem = null;
                            // Removing rather than dismissing discards the managed dialog, so it
                            // is not restored after recreation.
                            Audio237001.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is pinned to the action bar with its icon.
        if (this.shareOptionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only while needed. A progress start deferred by showRefreshItem
        // happens now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            // Clearing the reference keeps showRefreshItem from animating a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled with interrupt so it cannot call back into a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // The service reference is dropped here, the only place besides the binder callbacks that
        // changes it.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items need a playlist, and report unhandled without one.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text: when the player has a track, "listening to" the now-playing text,
                // plus the URI for a remote item. For example, now playing "Song" from a remote
                // URI gives the listening_to text for "Song", a space, then the URI. Otherwise the
                // playlist's current item is described, and empty text falls back to the app
                // label.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, LabelFormatter.getLabel(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle cases change the mode but report unhandled, so the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save our position in the list
        this.saveListPosition();
        this.pausedForRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections has a heading, a line and a text view, shown or hidden
        // together depending on whether its string has text. A missing view is skipped without
        // error.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling right away could clamp to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio237001.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Picks the fetch for the pending item: a live stream uses StreamInfoTask2 when
            // isNewBadHtml accepts its URI and otherwise shows blank info; an asset is read
            // through an AssetFileDescriptor; anything else uses StreamInfoTask on the URI.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask2.Listener callback = new Audio237001$16(this, audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // go straight to track info, but with blank metadata
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback callback = new Audio237001$17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.pendingTask = task;
                    try {
                        String origPath = audioItem.uri;
                        // Asset paths join the playlist folder and the item URI: folder
                        // "Audio237001/playlist_13" and URI "a.mp3" open
                        // "Audio237001/playlist_13/a.mp3". An empty or null folder uses the URI
                        // alone.
                        String basePath = this.playlist != null ? this.playlist.folder : "Audio237001/playlist_13";
                        String path = basePath != null && !"".equals(basePath) ? basePath + "/" + origPath : origPath;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // When the asset cannot be opened, the pending state is cleared and the
                        // dialog still opens with blank metadata on a later loop pass.
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio237001.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                this.pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, for example after the activity was recreated with nothing pending.
            // The progress dialog is removed on the next loop pass, with the error toast.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio237001$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the current modes; with a repeat mode other than
        // ONE_TRACK or ALL_TRACKS, the off entry is ticked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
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
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pendingPermRequest values passed by
        // saveSoundWithPermission, mapped to the ringtone, notification and alarm types. The
        // playlist index comes from pendingPermResult.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingPermResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingPermResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // in either case, reset the fields
        this.pendingPermRequest = -1;
        this.pendingPermResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's saved status is read again: an EXPANDED status
        // triggers a new expansion, a SAVED one a reload.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio237001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L); // 24 hours before expiring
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
        // Marks that a non-configuration instance is being retained; onPause clears it.
        this.pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is saved, and its presence makes onCreate treat track info
        // as showing.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // save the scroll position of the description
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time, so an offset from a
                // dialog not shown keeps its last value.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bind our player service
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent myIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            myIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            this.bindService(myIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the player service, so cacheConnection hands it over.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers exist only from onStart to onStop, so a stopped activity gets no player,
        // ringtone or playlist broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio237001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio237001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // update the UI, if we can
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would overlap that work.
        if (this.playlistExpandable && !Audio237001_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindingRequested is cleared with serviceBound, so the next onStart binds again.
        if (this.serviceBound) {
            // shut down the binding
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The views are dropped so refreshPlaybackUi and setTrackTitle find them again after
        // restart.
        this.titleView = null;
        this.seekBar = null;

        this.stopBlink();
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 leaves the bar background as it is; the body colour is always
        // applied.
        if (titleColor != -1) {
            this.toolbarColor = titleColor;

            LinearLayout musicControlsBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Resolves the active colour, from the toolbar theme's text colour when -1 is passed, and the
     * inactive colour from the theme's icon colour. Playback buttons and texts use the active
     * colour; shuffle and repeat start inactive until their indicators are updated.
     */
    private void applyToolbarTheme(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // With no toolbar theme attribute, the inactive colour equals the active one.
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        ImageView img = (ImageView) this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) this.findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        view = (TextView) this.findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        img = (ImageView) this.findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) this.findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
    }

    private SharedPreferences getPrefs() {
        // A separate preference file for the shuffle and repeat modes, apart from the activity's
        // own preferences used for the list position.
        return this.getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name for toast text; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(res);
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given max age; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent myIntent = new Intent("com.BelvoBex.Audio237001.PlaylistManager.action.LOAD", null, this,
                Audio237001_PlaylistManager.class);
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237001_playlist.json");
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(myIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. If the service is bound, a requested auto-play starts only when the
     * player is stopped, or paused on another playlist, so current playback is never interrupted.
     */
    private void refreshList() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio237001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // should we start playing the list now?
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is never
                // replayed later.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BelvoBex.Audio237001.PlaylistManager.action.SAVE", null, this,
                Audio237001_PlaylistManager.class);
        saveIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237001_playlist.json");
        // The manager reads the playlist from its static field, so it is set before the service is
        // started.
        Audio237001_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Starts an expansion in the playlist manager. It stores a playlist built from the folder and
     * modes only, passes the resource array ids, and asks for a save afterwards. The application
     * context keeps the intent independent of this activity instance.
     */
    private void expandPlaylist() {
        Intent myIntent = new Intent("com.BelvoBex.Audio237001.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio237001_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237001/playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio237001_PlaylistManager.setLoadedPlaylist(expander.build());
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237001_track_files);
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237001_track_titles);
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237001_track_descriptions);
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237001_track_types);
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237001_playlist.json");
        myIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(myIntent);
        this.showRefreshItem();
    }

    /**
     * Builds share text for an item. A title with any of album, artist or the item's year (held in
     * shoutcast) becomes "Title (Album, Artist, Year)" with only the present parts, for example
     * "Song (Artist)". A remote item adds a space and its URI, an item without a title uses its
     * URI alone, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem greetingsProfessorFalken) {
        String result = "";
        if (greetingsProfessorFalken != null) {
            String title = greetingsProfessorFalken.title;
            if (title != null && title.length() > 0) {
                String album = greetingsProfessorFalken.album;
                String artist = greetingsProfessorFalken.artist;
                String shoutcast = greetingsProfessorFalken.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String albumText = title + " (";
                    if (hasAlbum) {
                        albumText += album;
                        if (hasArtist) {
                            albumText += ", " + artist;
                        }
                        if (hasShoutcast) {
                            albumText = albumText + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        albumText += artist;
                        if (hasShoutcast) {
                            albumText = albumText + ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        albumText = albumText + shoutcast;
                    }
                    title = albumText + ")";
                }
                if (greetingsProfessorFalken.isRemote()) {
                    result = (title.length() > 0 ? title + " " : title) + greetingsProfessorFalken.uri;
                } else {
                    result = title;
                }
            } else {
                String stream = greetingsProfessorFalken.uri;
                if (stream != null && stream.length() > 0) {
                    result = greetingsProfessorFalken.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition; with nothing saved it goes to the top.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Save the position of the first visible item so we can restore it later.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playlist's playback state and current index are stored with the
                        // position.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist cursor even without a player. It starts playback only when the adapter has
     * an item at the index and the service reference exists. An unbound service is bound with the
     * same intent, and playerConnection refreshes the UI when it connects.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent preparePlayerIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            preparePlayerIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemIndex);
            this.startService(preparePlayerIntent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            this.titleView = null;

            if (!this.serviceBound) {
                this.bindingRequested = true;
                this.bindService(preparePlayerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package; onActivityResult with code 50 resumes the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        this.pendingPermRequest = ringtoneType;
        this.pendingPermResult = itemId;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ok, get the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                Audio237001.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                // clear the request
                                Audio237001.this.pendingPermRequest = -1;
                                Audio237001.this.pendingPermResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio237001.this.pendingPermRequest = -1;
                        Audio237001.this.pendingPermResult = -1;
                    }
                });
    }

    /**
     * The request is stored before any permission check, because the answer arrives later in
     * onRequestPermissionsResult. Without storage permission it either explains first or requests
     * directly, using the sound type as the request code. With permission it sets the sound and
     * clears the request.
     */
    private void saveSoundWithPermission(int ringtoneType, int itemId) {
        // set the current request, in case we have to wait for permission
        this.pendingPermRequest = ringtoneType;
        this.pendingPermResult = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain first, then request the permission
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio237001.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio237001.this.pendingPermRequest);
                                        break;
                                    default:
                                        Audio237001.this.pendingPermRequest = -1;
                                        Audio237001.this.pendingPermResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio237001.this.pendingPermRequest = -1;
                                Audio237001.this.pendingPermResult = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }

        // Type 1 is ringtone, 2 notification and 3 alarm; any other value sets nothing.
        switch (ringtoneType) {
            case 1:
                this.setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // now clear the request
        this.pendingPermRequest = -1;
        this.pendingPermResult = -1;
    }

    /**
     * Expands the refresh action view now if the item exists; otherwise startProgressWhenReady
     * stays set so onCreateOptionsMenu can start it.
     */
    private void showRefreshItem() {
        // if the menu item isn't there yet, start the animation once it is created
        boolean animateLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            animateLater = false;
        } else {
            animateLater = true;
        }
        this.startProgressWhenReady = animateLater;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Also cancels any deferred start.
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. The controls are live
     * only while the service plays this playlist; otherwise everything resets to zero and
     * no_track.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set, or the
                    // text is no_track, so an error or stop message from a broadcast stays
                    // visible.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentTime = this.audioService.getPosition();
                    String formattedCurrentTime;
                    // A position of -1 means no position yet and is shown as "0:00".
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        formattedCurrentTime = TimeFormatter.format(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        formattedCurrentTime = "0:00";
                    }
                    this.setCurrentTime(formattedCurrentTime);

                    int totalTime = this.audioService.getDuration();
                    this.setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // start the progress updater if the service is playing
                    if (this.audioService.isPlaying()) {
                        // The first update is scheduled one second ahead; progressUpdater then
                        // repeats while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while it plays this list. Otherwise
                // the time text follows the thumb and nothing is sent to the service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only react to changes made by the user
                        if (fromUser && Audio237001.this.audioService != null) {
                            if (Audio237001.this.isPlayingCurrentPlaylist()) {
                                Audio237001.this.audioService.seekTo(progress);
                            }
                            Audio237001.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // clear the current UI
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();

            // Rows are redrawn so none keeps showing a playing state.
            RecyclerView.Adapter old = this.recyclerView.getAdapter();
            if (old != null) {
                old.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean running) {
        // Exactly one of the two buttons is visible: pause only while running and playing this
        // playlist, play in every other case.
        boolean isPlayingThisPlaylist = running && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so saved state holds it even when the view is
        // missing.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlink() {
        // Needs the time view so it can leave the text visible; before the view has been found the
        // blinker is not stopped.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The player counts as playing this list when its playlist isSameAs this one; a null
        // playlist on either side gives false.
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission was needed to write system settings, so this
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, positiveListener)
                .setNegativeButton(android.R.string.no, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available; a device reporting PHONE_TYPE_NONE has
        // no radio, so ringtone options are withheld.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. It is null only when getPrefs returns null, and then the
        // playlist's mode, the service's mode or OFF is used, in that order.
        Playlist.RepeatMode result = this.loadRepeatPref();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode result = this.loadShufflePref();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        // An unset preference reads as OFF. A stored name that is not a RepeatMode constant makes
        // valueOf throw.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void showToast(String string) {
        // Empty messages are ignored; otherwise the single toast's text is replaced and the toast
        // is shown again.
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists the mode
     * and shows the optional message; onOptionsItemSelected passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            // OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in
            // the active colour, and ALL_TRACKS the plain icon in the active colour.
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles this playlist every time. Turning it off only changes the
        // mode, so the order is left as last shuffled.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist current = null;
        if (this.audioService != null) {
            current = this.audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports an order
                // different from ours; with no local playlist it always is.
                boolean isSame = this.playlist != null ? current.hasSameOrder(this.playlist) : false;
                if (!isSame) {
                    current.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int color;
            // SHUFFLE keeps the current drawable and only switches to the active colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both indicators are read from getShuffleMode and getRepeatMode, so they follow the
        // preference-first order.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Identity comparison with TrackInfo2.empty() tells real stream data from the blank
        // result. With data, the title becomes the item title, two line breaks and the stream's
        // song title, and the status block holds five lines: online or offline, listeners, peak,
        // maximum and bitrate.
        if (info != null && info != TrackInfo2.empty()) {
            // build a string out of the available data from the stream
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are always cleared, so those dialog sections stay hidden; the
        // description comes from the item.
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with the fetch result; it clears the pending state at once so a recreation does not
     * restart the fetch. Posting keeps dialog work on the main thread and removes the progress
     * dialog before showing dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the "getting metadata" dialog
                    Audio237001.this.removeDialog(3);
                    Audio237001.this.fillTrackInfo(item, info);
                    Audio237001.this.trackInfoScrollY = 0;
                    Audio237001.this.showingTrackInfo = true;
                    Audio237001.this.showDialog(2);
                    Audio237001.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String newHtml) {
        // True for any non-null URI other than lastBadHtml.
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is bound and a file with that name exists at the path
        // it reports.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Installs a new playlist in the player. If the service holds an equivalent playlist that is
     * not equal to the activity's, the current track index is carried over, found again by item
     * and then by URI when it no longer matches. The service's playback state is copied in. An
     * unrelated service playlist is left untouched.
     */
    private void mergePlaylistIntoService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.equals(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Copying the state lets row rendering and saveListPosition reflect what the
                // player is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio when a ringtone is requested; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemId) ? this.playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams can't be used as sounds
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // media not mounted
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts, so read-only or removed storage blocks setting
        // sounds.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
