/*
 * Shows one audio playlist, drives the bound player service from on-screen controls, and keeps
 * those controls in step with the player and the download cache. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it. onStart
 * binds the player and cache services and registers three local broadcast receivers; onStop saves
 * the playlist and undoes both steps. The playlist, audioService and cacheService fields are
 * shared by every receiver, connection callback and click handler, and each of those checks them
 * for null before use. Context-menu actions set a track as a system sound through a write-settings
 * permission step and then a storage permission step.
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
 * The activity is the click listener for the control buttons and is also passed as the adapter's
 * item-click and context-menu listener in refreshPlaylistView, so row taps and long presses come
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Audio237025 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this field without a null check, so it has to be assigned
         * before execute is called, and it must point at the activity whose playlist and services
         * should be reconciled.
         */
        Audio237025 activity;

        /**
         * Walks the playlist off the main thread and returns a Boolean that is true when at least
         * one cache flag or status was rewritten. There are two loops: with the player bound it
         * also mirrors playing, streaming and paused states onto the playing entry, and without it
         * it only reconciles cache flags against files on disk. Both loops check isCancelled
         * before each item, so cancel stops the walk between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // Both preferences are read once, so the whole pass uses the same settings even if
                // they change while it runs.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isActive is true only when the player holds this same playlist. Otherwise
                    // the playing item is AudioItem.empty(), so the entry comparisons below match
                    // only an entry that isSameAs that empty item.
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playing = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // changed is set to true by any rewrite for any entry. A pass that ends early
                    // on cancel still returns whatever it found so far, but onPostExecute ignores
                    // it.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem entry = activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isPlayingEntry = entry.isSameAs(playing);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                // Example: an entry flagged as cached whose file was deleted, or a
                                // pass where caching is turned off, gets its flag cleared so the
                                // row no longer claims a local copy.
                                if (cached.cached) {
                                    // Both conditions must hold for the flag to stay: caching
                                    // enabled and a non-empty file name that exists under the
                                    // cache service's file path.
                                    if (!(cachingEnabled && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched at the top of this
                                // entry, so decisions below use the status as it was before the
                                // rewrites above.
                                CacheItem.CacheState state = cached.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream. Live streams stay
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (entry.isCacheable() && !entry.type.isLiveStream()) {
                                        activity.cacheService.download(entry.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!isActive || !isPlayingEntry)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The entry the player is on takes its status from the player:
                            // STREAMING or PLAYING while it plays, and PAUSED while it is paused.
                            // This runs even for entries the cache service did not contain.
                            if (isActive && isPlayingEntry) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the player is neither playing nor paused, the continue
                                    // leaves this entry's status alone and does not mark the pass
                                    // as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound there is no playing entry, so this loop only repairs
                    // the cached flag against the disk, with the same rules as the first loop.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem entry = activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                // A flagged entry stays untouched when caching is on and its file
                                // exists. Otherwise the flag is cleared.
                                if (cached.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries that are neither flagged nor DOWNLOADED are skipped.
                                    // For example, a QUEUED item is not auto-downloaded here,
                                    // because this loop has no download step.
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returns false when there is no playlist or no cache service, so onPostExecute then
            // does nothing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the whole list at most once per pass, and only when
         * a state was rewritten and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the player service's local broadcasts, registered in onStart for the state,
     * now-playing text, position, track and error actions. The check at the top drops every
     * broadcast while the player holds another playlist, so a different screen's playback never
     * changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio237025.this.isPlayingThisPlaylist()) {
                return;
            }
            // The state extra must hold the exact name of a PlaybackState constant, because it is
            // passed straight to Enum.valueOf.
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track is preparing, the pause button shows, the time stops blinking,
                    // and the seek bar and elapsed time reset to zero before the title takes the
                    // service's now-playing text.
                    case Preparing:
                        if (Audio237025.this.audioService != null) {
                            Audio237025.this.setTrackTitle(Audio237025.this.audioService.getNowPlayingText());
                        }
                        Audio237025.this.updatePlayPauseButtons(true);
                        Audio237025.this.stopBlinking();
                        if (Audio237025.this.seekBar != null) {
                            Audio237025.this.seekBar.setProgress(0);
                        }
                        Audio237025.this.setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again here because onStop sets the field to null.
                    // After a stop, the title is blanked unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (Audio237025.this.seekBar == null) {
                            Audio237025.this.seekBar = (SeekBar) Audio237025.this.findViewById(R.id.seekbar);
                        }
                        if (Audio237025.this.seekBar != null) {
                            Audio237025.this.seekBar.setProgress(0);
                        }
                        Audio237025.this.setCurrentTime("0:00");
                        Audio237025.this.updatePlayPauseButtons(false);
                        Audio237025.this.stopBlinking();
                        // The comparison is against the localized no_track string, so a title
                        // showing that text is left in place rather than blanked.
                        if (Audio237025.this.statusText != null
                                && !Audio237025.this.statusText.equals(Audio237025.this.getString(R.string.no_track))) {
                            Audio237025.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and restarts the one-second
                    // progress polling, which stops by itself once the player is no longer
                    // playing.
                    case Playing:
                        Audio237025.this.refreshPlaybackUi();
                        Audio237025.this.updatePlayPauseButtons(true);
                        Audio237025.this.stopBlinking();
                        break;
                    // Paused playback shows the play button and starts the blinker, which flashes
                    // the elapsed time until stopBlinking runs on the next state change.
                    case Paused:
                        Audio237025.this.updatePlayPauseButtons(false);
                        if (Audio237025.this.blinker != null) {
                            Audio237025.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so per-row play and pause indicators match
                // the player.
                RecyclerView.Adapter adapter = Audio237025.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in the same units as the seek bar's max, which
            // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into the
            // elapsed-time text.
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio237025.this.seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    Audio237025.this.seekBar.setProgress(position);
                    Audio237025.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Example: a null or empty text becomes the no_track string. A non-empty text that
            // arrives while the player is stopped becomes an empty title, unless the title already
            // shows no_track.
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio237025.this.audioService != null
                            && Audio237025.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio237025.this.statusText != null
                            && !Audio237025.this.statusText.equals(Audio237025.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // Falls back to the localized no_track string so the title bar never shows an
                    // empty now-playing line for a missing extra.
                    text = Audio237025.this.getString(R.string.no_track);
                }
                Audio237025.this.setTrackTitle(text);
                return;
            }
            // Of the last two actions, only the error broadcast changes the screen: a non-null
            // message replaces the track title. A track-changed broadcast passes through without
            // effect.
            if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio237025.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager service's broadcasts. Loaded and expanded results replace
     * this.playlist and hand it to the player. Not-loaded starts an expansion from resources, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string carries this activity's prefix, so results for other playlists
            // never match.
            boolean loaded = "com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean pushToService = true;
            if (loaded) {
                // Because && binds tighter than ||, pushing is skipped when there is no player, or
                // when the player holds a different non-null playlist. Example: player idle with
                // no playlist, push; player on this playlist, push; player on another screen's
                // list, keep it.
                if (Audio237025.this.audioService == null || Audio237025.this.audioService.getPlaylist() != null
                        && !Audio237025.this.audioService.getPlaylist().isSameAs(Audio237025.this.playlist)) {
                    pushToService = false;
                }
                // The modes are read before the playlist is replaced, so the newly loaded playlist
                // keeps the shuffle and repeat modes the user last chose.
                Playlist.RepeatMode repeatMode = Audio237025.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio237025.this.getEffectiveShuffleMode();
                // The manager exposes its result through a static getter; when it is null nothing
                // on screen changes, and this branch ends without stopping the spinner.
                Playlist loadedPlaylist = Audio237025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio237025.this.playlist = loadedPlaylist;
                    Audio237025.this.playlist.repeatMode = repeatMode;
                    Audio237025.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the player's current index into the new copy
                    // before the list view and icons are refreshed from it.
                    Audio237025.this.syncServicePlaylist(Audio237025.this.playlist);
                    Audio237025.this.refreshPlaylistView();
                    Audio237025.this.updateShuffleIcon(Audio237025.this.getEffectiveShuffleMode());
                    Audio237025.this.updateRepeatIcon(Audio237025.this.getEffectiveRepeatMode());
                    // The loaded playlist is written straight back to the JSON file, so the next
                    // load finds it fresh.
                    Audio237025.this.savePlaylistToFile();
                    // startIndex is reset to 0 each time a playlist is handed to the service, as
                    // in every other place this activity calls setPlaylist.
                    if (pushToService) {
                        Audio237025.this.audioService.setPlaylist(Audio237025.this.playlist);
                        Audio237025.this.audioService.startIndex = 0;
                    }
                    Audio237025.this.refreshPlaybackUi();
                    // When this playlist is paused in the player, the elapsed time starts blinking
                    // again after the reload, matching the Paused broadcast case.
                    if (Audio237025.this.audioService != null && Audio237025.this.isPlayingThisPlaylist()
                            && Audio237025.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio237025.this.blinker != null) {
                            Audio237025.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be used, so the playlist is rebuilt from the resource
            // arrays. That expansion answers later with an expanded or error broadcast.
            if ("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio237025.this.expandPlaylist();
                return;
            }
            // Same replacement as for a loaded playlist, except the file is not saved here,
            // because expandPlaylist asks the manager to save after expanding. The spinner stops
            // even when no playlist came back.
            if ("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio237025.this.audioService == null || Audio237025.this.audioService.getPlaylist() != null
                        && !Audio237025.this.audioService.getPlaylist().isSameAs(Audio237025.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio237025.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio237025.this.getEffectiveShuffleMode();
                // The expanded playlist is read from the same static slot that expandPlaylist
                // filled before it started the service.
                Playlist expandedPlaylist = Audio237025_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio237025.this.playlist = expandedPlaylist;
                    Audio237025.this.playlist.repeatMode = repeatMode;
                    Audio237025.this.playlist.shuffleMode = shuffleMode;
                    Audio237025.this.syncServicePlaylist(Audio237025.this.playlist);
                    Audio237025.this.refreshPlaylistView();
                    Audio237025.this.updateShuffleIcon(Audio237025.this.getEffectiveShuffleMode());
                    Audio237025.this.updateRepeatIcon(Audio237025.this.getEffectiveRepeatMode());
                    if (pushToService) {
                        Audio237025.this.audioService.setPlaylist(Audio237025.this.playlist);
                        Audio237025.this.audioService.startIndex = 0;
                    }
                }
                // Stopping here, outside the null check, keeps the refresh spinner from running
                // forever when the expansion yields no playlist.
                Audio237025.this.stopRefreshSpinner();
                return;
            }
            // Only the manager's error action reaches the status check. Saved broadcasts fall
            // through with no effect.
            if (!"com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelvoBex.Audio237025.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error changes the screen, by ending the refresh
                        // spinner started in expandPlaylist. Other statuses are ignored.
                        case ERROR_EXPANDING:
                            Audio237025.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelvoBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    private TrackInfoLoader metadataTask;
    private SeekBar seekBar;
    /**
     * True when the track resources describe a playlist that needs expanding. It decides whether
     * onStop saves, whether onRestart reloads, and whether the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the playlist and player are both ready. onCreate clears
     * it, and refreshPlaylistView and the player connection reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * Track whose details the progress dialog is fetching. It is saved under "GettingTrackInfo" so
     * a fetch interrupted by recreation restarts in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfoDialog clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh spinner should be running. When the menu is not built yet it stays
     * true so onCreateOptionsMenu can start the spinner later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
     * it, and onCreate reads it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. It is replaced by manager broadcasts, or by the player's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer. -1 means
     * none pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True between onServiceConnected and unbinding. bindRequested, below, blocks a second bind
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop, so onStart and playTrackAt do not bind
     * twice before the connection callback arrives.
     */
    private boolean bindRequested = false;
    /**
     * These gates decide which context-menu entries exist and whether selecting them acts. All
     * start true, and the ringtone entry also needs a phone-capable device.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareShowAsAction = true;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * consumed once by whichever of refreshPlaylistView or the player connection runs first with
     * both parts ready.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * On connect, takes the cache service out of the binder, points it at its data file and starts
     * merging this playlist's saved cache records. On disconnect, it only clears the bound flag
     * and the metadata task field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioCacheService,
            // otherwise this cast throws.
            Audio237025.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio237025.this.cacheBound = true;
            // The service is told its current data file first, and only then is the per-activity
            // file merged into it.
            Audio237025.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio237025.this.cacheService.startLoadAndMerge("Audio237025_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio237025.this.cacheBound = false;
            Audio237025.this.metadataTask = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * On connect, stores the player service and brings the UI up to date. It then reconciles
     * playlists: it adopts the service's copy if it is the same playlist, or hands this one over
     * if the service holds none or an empty one. Finally it performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio237025.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio237025.this.serviceBound = true;
            Audio237025.this.refreshPlaybackUi();
            if (Audio237025.this.audioService != null && Audio237025.this.isPlayingThisPlaylist()
                    && Audio237025.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio237025.this.blinker != null) {
                    Audio237025.this.blinker.start();
                }
            }
            // With no playlist yet, reconciliation and auto-play wait for refreshPlaylistView,
            // which repeats the same auto-play checks once the playlist arrives.
            if (Audio237025.this.playlist != null && Audio237025.this.audioService != null) {
                Playlist servicePlaylist = Audio237025.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the activity and the player share one
                    // object, so the current index and shuffle order shown are the player's own.
                    if (Audio237025.this.playlist.isSameAs(servicePlaylist)) {
                        Audio237025.this.playlist = servicePlaylist;
                        Audio237025.this.audioService.startIndex = 0;
                        Audio237025.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio237025.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's list,
                    // with auto-play off so binding alone does not start audio.
                    Audio237025.this.audioService.setPlaylist(Audio237025.this.playlist);
                    Audio237025.this.audioService.startIndex = 0;
                    Audio237025.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic
                // play-from-start request, and both are cleared so a later reconnect does not
                // replay.
                if (Audio237025.this.autoPlayTrack >= 0) {
                    Audio237025.this.playTrackAt(Audio237025.this.autoPlayTrack);
                    Audio237025.this.autoPlayTrack = -1;
                    Audio237025.this.autoPlayPending = false;
                } else if (Audio237025.this.autoPlayPending) {
                    Audio237025.this.playTrackAt(0);
                    Audio237025.this.autoPlayPending = false;
                }
            }
            Audio237025.this.updateShuffleIcon(Audio237025.this.getEffectiveShuffleMode());
            Audio237025.this.updateRepeatIcon(Audio237025.this.getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio237025.this.serviceBound = false;
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private int toolbarIconColor = -536870913;
    /**
     * Each tick of the BlinkTimer flips the elapsed-time view between shown and hidden. The timer
     * is started for paused playback and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio237025.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // blinkState true gives VISIBLE (0) and false gives INVISIBLE (4). INVISIBLE keeps
                // the view's space, so the controls do not shift while it flashes.
                if (Audio237025.this.blinkState) {
                    view = Audio237025.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio237025.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio237025.this.blinkState = !Audio237025.this.blinkState;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    private int accentColor = -536870913;
    private boolean blinkState = false;
    /**
     * Polls the player once a second. It writes the position to the seek bar and time label, and
     * posts itself again only while isPlaying is true, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio237025.this.audioService != null) {
                if (Audio237025.this.seekBar != null) {
                    int position = Audio237025.this.audioService.getPosition();
                    // A position of -1 means the player has none, and the label then shows 0:00.
                    if (position != -1) {
                        Audio237025.this.seekBar.setProgress(position);
                        Audio237025.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio237025.this.seekBar.setProgress(position);
                        Audio237025.this.setCurrentTime("0:00");
                    }
                    // Posting through the seek bar ties the callback to that view. No repost
                    // happens when the view is missing, because this whole block is skipped when
                    // seekBar is null.
                    if (Audio237025.this.audioService.isPlaying()) {
                        Audio237025.this.seekBar.postDelayed(Audio237025.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int toolbarColor;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, saved as "StatusText". Several checks compare it with the
     * no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Passed to LabelFormatter when a share has no track text. It stays -1 in this activity.
     */
    int stationId = -1;

    /**
     * Builds share text for one item: the title plus any artist, album and year in parentheses,
     * with the uri appended for remote items, all wrapped in the listening_to string. With no
     * title, only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Intro", no artist, album "Live", year "2001" gives "Intro (Live,
                // 2001)". With only an artist "A" it gives "Intro (A)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Here the title is non-empty, so remote items always get a space before the uri,
                // as in "Intro (A) U" for uri U.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with neither title nor uri passes an empty string to listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text yields the non-empty listening_to wording, so this never returns "".
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a system sound, run after write-settings access is confirmed. It
     * stores the request and either asks for storage permission or, when it is already granted,
     * sets the sound at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and
     * onRequestPermissionsResult applies the same mapping.
     */
    private void ensureStorageThenSetTone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With permission already granted, control skips to the switch, so no dialog or system
        // prompt appears.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a yes/no dialog explains the need first.
            // Only its positive button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button cancels the pending action. The positive button
                        // asks for the permission using the stored code.
                        // The result arrives in onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio237025.this.pendingRequestCode = -1;
                                Audio237025.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio237025.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio237025.this.pendingRequestCode);
                                break;
                            // Any other button value is treated like a refusal.
                            default:
                                Audio237025.this.pendingRequestCode = -1;
                                Audio237025.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio237025.this.pendingRequestCode = -1;
                        Audio237025.this.pendingTrackIndex = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult knows which sound type was asked for.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: an alarm request arrives as code 3 and becomes sound type 4, which
        // getSoundTypeLabel renders as alarm_sound. Any other code does nothing here.
        switch (requestCode) {
            case 1:
                this.setAsSystemSound(trackIndex, 1);
                break;
            case 2:
                this.setAsSystemSound(trackIndex, 2);
                break;
            case 3:
                this.setAsSystemSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The pending values are cleared only after the direct path. The dialog and prompt paths
        // leave them set for their callbacks.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this activity's saved playlist JSON.
     * PlaylistManagerReceiver reacts to the loaded and not-loaded broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio237025.PlaylistManager.action.LOAD", null, this,
                Audio237025_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237025_playlist.json");
        // onCreate and onRestart pass 86400000 ms, which is 24 hours. onCreate passes 0 when a
        // track info dialog was open or its fetch was interrupted.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives fetch results for the track info dialog. It clears the fetch state right away, then
     * on the handler's thread builds the dialog texts, closes the progress dialog (id 3) and opens
     * the info dialog (id 2).
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        // The Handler is created with the activity on its main thread, so dialog work posted here
        // runs on the UI thread whichever thread delivered the result.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio237025.this.removeDialog(3);
                    String shoutcast;
                    // The empty info is detected by reference to TrackInfo2.empty(). That case
                    // shows only the item title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item "Station" and song "Tune" give "Station", two line breaks,
                        // then "Tune". An empty song title leaves only the item title.
                        if (info.getSongTitle().length() > 0) {
                            Audio237025.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio237025.this.trackInfoTitle = item.title;
                        }
                        // Builds the stream status text, one fact per line: online or offline by
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        shoutcast = Audio237025.this.getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + Audio237025.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + separator
                                + Audio237025.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))
                                + separator
                                + Audio237025.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))
                                + separator
                                + Audio237025.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Audio237025.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio237025.this.trackInfoShoutcast = shoutcast;
                    Audio237025.this.trackInfoArtist = "";
                    Audio237025.this.trackInfoAlbum = "";
                    Audio237025.this.trackInfoYear = "";
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those three sections and shows only the title, the stream text and the
                    // description.
                    Audio237025.this.trackInfoDescription = item.description;
                    Audio237025.this.trackInfoScrollY = 0;
                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // dialog only when it is set.
                    Audio237025.this.showingTrackInfo = true;
                    Audio237025.this.showDialog(2);
                    Audio237025.this.isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle indicator. Sequential mode uses the accent color and shuffle mode uses
     * the toolbar icon color. Unlisted modes also get the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // The SHUFFLE case keeps the current drawable and changes only its tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.toolbarIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the player's playlist, refreshes the icon,
     * and stores the mode under "PLAYLIST_MODE", which getStoredShuffleMode reads back. A
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // The local playlist is reordered before the service copy is checked, so the order
            // comparison below sees the new local order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // When the service already holds the same order, for instance because both fields
        // reference one object, it is not shuffled a second time. A second shuffle would make the
        // player and the list disagree.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        // Once saved, the stored value takes precedence over the playlist's own mode in
        // getEffectiveShuffleMode.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and tint: the plain icon with accent tint for OFF, the repeat-one
     * icon for ONE_TRACK, and the plain icon with the toolbar icon tint for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.toolbarIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.toolbarIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the player, then on this playlist, refreshes the icon and stores it
     * under "REPEAT_MODE" for getStoredRepeatMode. A null or empty message means no toast, as in
     * the options-menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while
     * this screen's playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Example: a player playing another playlist still shows the play button here, since pause
        // appears only for this playlist's playback.
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastErrorHtml. With lastErrorHtml null, any
     * non-null uri counts as new.
     */
    private boolean isNewErrorPage(String url) {
        return url != null && !url.equals(this.lastErrorHtml);
    }

    /**
     * First step of setting a system sound on devices that block writing system settings. It
     * stores the request and offers to open the write-settings screen. onActivityResult, matching
     * request code 50, continues with ensureStorageThenSetTone.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio237025.this.pendingRequestCode = -1;
                        Audio237025.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the per-app write-settings screen for this package. The answer
                        // arrives as activity result 50 whatever the user chose, and
                        // onActivityResult then rechecks the permission.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        Audio237025.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio237025.this.pendingRequestCode = -1;
                        Audio237025.this.pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio237025.this.pendingRequestCode = -1;
                Audio237025.this.pendingTrackIndex = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    // Keeps the service's position when a reloaded playlist replaces the one it plays.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the player in every case where both exist. The index and
        // playback-state adjustments happen only when the player already had a playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The index is carried over only when the service's playlist is not equal to the
                // current one but isSameAs the incoming one. If it is neither equal nor the same,
                // the method returns without touching the player.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the player is on index 3, and the reload inserted a track at 0.
                    // Index 3 now holds a different item, indexOf finds the playing item at 4, and
                    // the new copy continues from 4.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service has none, when it is out of range
                    // in the new list, or when the new list's item there differs from the player's
                    // current item.
                    if (index == -1
                            || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still not found (-1) leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player's state lets rows drawn from the new copy show the correct
                // playing or paused indicator.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // startIndex is reset to 0 after every hand-over, as elsewhere in this activity.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or a file name. Otherwise it checks the path the cache service
     * builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Sets the tint for the playback controls and text. -1 means derive the icon color from the
     * toolbar theme attribute, and any other value is used as given. Shuffle and repeat indicators
     * get the accent color, which is derived from the icon color when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        // onCreate passes -1 before any swatch is known. onToolbarSwatchReady later passes the
        // swatch's icon color.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarIconColor = color;
        }

        // Without a toolbar theme, the accent simply equals the icon color.
        this.accentColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.toolbarIconColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarIconColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarIconColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.toolbarIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that ringtones are set only on phones. The
     * first failed check shows a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type (1, 2 or 4).
     */
    private void setAsSystemSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no fixed file to use as a sound, so they are refused with
                    // a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony. Notification and alarm sounds
                    // are allowed on any device.
                    if (!this.isPhoneDevice() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the folder too, so it can find an item's file relative to
                    // the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Makes index current in this playlist and, when the adapter yields an item and a player
     * exists, hands the playlist over and starts the play action with that index. With no player
     * bound, only the local index moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which reads the same playlist, so the service is
        // started only for a position the list can show.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Auto-play is turned off before the explicit play command so the service plays the
        // requested index, not one it chooses.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is looked up again on the next setTrackTitle call.
            this.titleView = null;
            // If the activity is not bound yet, it binds with the same intent. The connection
            // callback then refreshes the UI; otherwise the UI is refreshed right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Produces "audio_event", the analytics event name used next to getActivityTitleForAnalytics.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their localized labels. Any other value throws
     * IllegalArgumentException, so callers must pass types, not the 1-to-3 request codes.
     */
    private String getSoundTypeLabel(int soundType) {
        int label;
        switch (soundType) {
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            case 4:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(label);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, saving the
     * result afterwards. The spinner started here is stopped by an expanded broadcast or an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237025.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio237025_PlaylistManager.class);
        // An initial playlist carrying folder, source, modes and owner is published through the
        // static slot before the service starts. The manager uses it to fill in tracks, and the
        // expanded broadcast reads it back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237025/playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getEffectiveShuffleMode();
        expander.repeatMode = this.getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio237025_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237025_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237025_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237025_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237025_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237025_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet, this only records the request, and onCreateOptionsMenu
        // starts the spinner.
        this.startRefreshSpinner();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use with this activity as its
     * three listeners, then restores the saved scroll position. When the player is bound, it also
     * serves a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // Later calls keep the adapter and swap its playlist, which keeps the RecyclerView's
        // existing setup.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio237025));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll restore runs after every playlist swap, so a reload returns to the position saved
        // in onPause or before refresh.
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when it would not interrupt: the player is stopped, or it is
            // paused on another playlist. Example: paused on this same playlist, nothing starts,
            // but the request is still consumed.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so the test reads stopped OR (paused AND another
                // playlist). Playing anything never qualifies.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // The track request is cleared whether or not it played, so it is tried once.
                this.autoPlayTrack = -1;
            } else {
                // Without any request nothing plays. The return also keeps autoPlayPending
                // untouched, though it is false in that case anyway.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            // Reached only after a playlist-and-player check, so the flag is cleared at most once
            // per satisfied check.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, shared with anything else that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Chooses the repeat mode, with the stored preference first. Because getStoredRepeatMode
     * defaults to OFF whenever preferences exist, the playlist and service fallbacks matter only
     * when preferences are null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = this.getStoredRepeatMode();
        // The fallback order is this playlist, then the player service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = this.getStoredShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored text must name a RepeatMode constant, because Enum.valueOf throws on any other
     * string.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rules as getStoredRepeatMode: SEQUENTIAL is the default name, and a stored string must
     * name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences file, the one getPreferences returns,
     * not the shared mode file.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved, the list scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index.
     * onPause and the refresh action call it. The scroll index is read back by
     * restoreScrollPosition.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for instance on an empty list, and is stored as 0
            // so restoring scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The player state and current track are written only when a playlist exists.
                    // The "listIndex" entry is written regardless.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a player is bound and it holds the same playlist as this screen. Most
     * player-facing UI changes are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists from Android M onward. Earlier versions always report true,
     * so requestWriteSettings is skipped there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as not a
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshSpinning
     * so onCreateOptionsMenu starts it, and that flag is also saved across recreation.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    /**
     * Collapses the refresh action if present and clears the pending flag either way, so a later
     * menu build does not restart it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the player. With this playlist
     * active it shows position and duration and starts progress polling. Otherwise it disables the
     * seek bar and shows zero times and no_track.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null. Without
        // the view, nothing is updated.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is interactive only while the player holds this playlist.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown: no view yet, no text yet, or the no_track text.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String time;
                    // -1 from the player means no position, shown as progress 0 and "0:00".
                    // Duration gets the same treatment below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Polling starts only while playing, and progressUpdater stops itself once
                    // playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. Updates coming from progressUpdater or broadcasts
                        // are ignored here, so setting progress in code never seeks.
                        if (fromUser && Audio237025.this.audioService != null) {
                            if (Audio237025.this.isPlayingThisPlaylist()) {
                                Audio237025.this.audioService.seekTo(progress);
                            }

                            Audio237025.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Inactive branch: everything resets and the list is redrawn, so rows lose any
                // playing indicator left from another playlist.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // This assumes onCreate has set recyclerView.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write this.playlist to the JSON file that startPlaylistLoad
     * reads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.BelvoBex.Audio237025.PlaylistManager.action.SAVE", null, this,
                Audio237025_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237025_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the service
        // starts.
        Audio237025_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the time visible, because a blink may have left it hidden.
     * Without a time view, nothing changes.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Others start playback at that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The item id is the row position and the group id names the
     * action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected
     * decodes both. Out-of-range positions get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item. A null item still
                // gets a generic header and the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a telephony-capable device, matching the
            // check in setAsSystemSound.
            if (this.ringtoneAllowed && this.isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The uri compared in isNewErrorPage. It is saved and restored under "LastBad7Html", and
     * volatile makes writes from any thread visible to readers.
     */
    volatile String lastErrorHtml;

    /**
     * The localized activity title, also used as the analytics title next to buildEventName.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio237025_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable when the shared helper reports it for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * access is still denied, the pending request is dropped. If granted, it moves on to the
     * storage step with the stored code and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!this.canWriteSystemSettings()) {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            } else if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                this.ensureStorageThenSetTone(this.pendingRequestCode, this.pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play and pause and stop go through service intents,
     * prev and next fall back to moving the local index when this playlist is not playing, and the
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the current playlist to the player, then starts the play action at the
        // playlist's current index, or 0 without a playlist. It needs a bound player.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Passing the current index lets play continue from the row the user moved to with
                // prev or next while another playlist was playing.
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, the service moves tracks. Otherwise only the highlighted
            // current index moves, and nothing plays.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The effective mode is the stored preference, so a toggle here always reads back what
            // the last toggle saved.
            if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
            // back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice. The item id is the track position and the group id picks the
     * action. Id -1 and unknown groups go to the superclass. Handled groups return true even when
     * their checks fail silently.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is Menu.NONE's item id, which carries no track position, so such items go to the base
        // class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Stores the item and opens progress dialog 3. onPrepareDialog then starts the fetch that
        // fills the info dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 each pass their own code as the request code. Write-settings access is
        // checked first, then storage permission.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Both paths carry the request code and track index, so whichever permission
                    // step finishes last can resume the same request.
                    if (this.canWriteSystemSettings()) {
                        this.ensureStorageThenSetTone(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.ensureStorageThenSetTone(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.ensureStorageThenSetTone(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares the item's text as plain text. When there is no playlist or no item, a toast
            // explains instead.
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            // buildNowPlayingText wraps even an empty text in listening_to, so the
                            // station-label fallback here applies only if that wrapping yields an
                            // empty string.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, LabelFormatter.getLabel(this, this.stationId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Downloads a cacheable non-live item and plays it when done. A pending play intent
            // carries the track index, playlist id, manager prefix and a pending load intent, so
            // the player can reload this playlist even if the activity is gone.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the play and load
                        // PendingIntents from matching each other or earlier ones, which would
                        // otherwise reuse an existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio237025_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }
                        // The load intent is wrapped as a PendingIntent so the player can ask the
                        // manager for this playlist's JSON later.
                        Intent loadIntent = Audio237025_PlaylistManager.createLoadIntent(this, "Audio237025_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leads to the unable_to_start toast and no download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // command with the same uri and autoplay intent starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, either through the bound cache service or by a DOWNLOAD
            // command with AUTOPLAY false. Uncacheable items and live streams are ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancel works only with the cache service bound, since no command-intent path exists
            // for it here.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the row at itemId, as a row tap does.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row the player is on in this same playlist, so pausing
            // another row has no effect.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            // Rewinds the row the player is on to 0 and resets the cached size. Other rows only
            // get the cached size reset, and only when the cache service is bound. Any change
            // redraws the list.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // && binds tighter, so the rewind branch needs both the same playlist and the
                    // row being current.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached copy, directly through the bound service or with a DELETE
            // command that starts it.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteFromCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen in order: toolbar title, inflated controls, button listeners, list,
     * restored state, the auto-play extra, then the playlist source. An existing load leaves the
     * source alone. Otherwise an expandable playlist is loaded from its saved file and any other
     * playlist is built from resources. The remaining steps are volume stream, ad, display
     * rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio237025_activity_title);
        // The controls come from a ViewStub. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next calls use it without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Restores the dialog texts, status text and refresh flags saved in onSaveInstanceState,
        // under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A saved pending item means a fetch was interrupted. That counts as restoring
                // track info, which affects the max age used below.
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once, so the bar does not flash no_track before the
            // player connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only the "AutoPlayTrack" extra is kept. -1 means none.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an intent track index triggers auto-play here; the generic track-0 request starts
        // off.
        this.autoPlayPending = false;
        // While the manager is already loading, the existing load's broadcasts provide the
        // playlist, so no second request is sent.
        if (!Audio237025_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio237025_track_types,
                    R.array.Audio237025_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start with no dialog accepts a saved file up to 86400000 ms (24
                // hours) old. With track info showing or pending, the max age is 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays, with the
                // stored modes, and is shown at once without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237025/playlist_39";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio237025_track_files, R.array.Audio237025_track_titles,
                        R.array.Audio237025_track_descriptions, R.array.Audio237025_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getEffectiveShuffleMode();
                resourceExpander.repeatMode = this.getEffectiveRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation, the flags were already restored from the bundle. Only a fresh
            // start computes them here.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237025_track_types, R.array.Audio237025_track_files);
            }

            // Resumes the spinner for an expansion that is still running.
            if (Audio237025_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys change playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info dialog, and dialog 3, the progress dialog. Its contents and
     * the fetch are set up each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio237025.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio237025.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate progress shown while metadata is fetched. Canceling it cancels the
            // fetch and removes the dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel handler acts only when a fetch exists. Otherwise the dialog simply
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio237025.this.infoTask != null) {
                            Audio237025.this.infoTask.cancel(true);
                            Audio237025.this.infoTask = null;
                            Audio237025.this.pendingItem = null;
                            Audio237025.this.removeDialog(3);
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
     * Inflates the options menu. The share item becomes an always-visible action with its icon
     * when sharing is shown as an action, or is removed otherwise. The refresh item is kept only
     * when needRefreshAction is set, and a pending spinner starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareShowAsAction starts true and is not changed here, so the share item is always shown
        // as an action.
        if (this.shareShowAsAction) {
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

        // Without the refresh action, refreshMenuItem is null, and startRefreshSpinner then only
        // records a pending spin.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu, and its return value becomes
        // this method's result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops references so late results find no pending item.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu choices. It returns true for handled items and otherwise defers to the
     * superclass. The shuffle items set handled to false even after acting, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat choices act only with a playlist. Without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Chooses share text in priority order: the player's now-playing text, plus the uri
            // for a remote current item; then the current item of this playlist; then a station
            // label.
            case R.id.share:
                String text = "";
                // The player's text is used when it has a track, even if that track belongs to
                // another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    // Example: text "listening to X" and a remote item with uri U gives "listening
                    // to X U". With no usable text, only U is shared.
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the station label, so the share
                // is never blank.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, LabelFormatter.getLabel(this, this.stationId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle menu choices show no toast, unlike the indicator button, which passes a
            // message.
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
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback snapshot each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        // Cleared here so only a retain that happens after this pause leaves it set.
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills five sections (title, artist, album, year, stream text and description).
     * Each section shows only when its text is non-empty. For dialog 3, it starts the fetch that
     * suits the pending item, and with no item it posts a task built from the activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view, and all
                // three are shown or hidden together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restored scroll offset is posted so it runs after the dialog is laid
                        // out. Scrolling before layout would have no content height to move
                        // within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio237025.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // The pending item is read fresh each time the dialog is prepared, including after
            // recreation.
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask2, but only for a uri that differs from
                // lastErrorHtml. For the same uri, the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    // The uri is passed as the single task argument, and
                    // Audio237025DownloadListener delivers the result.
                    if (this.isNewErrorPage(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2.Listener listener = new Audio237025DownloadListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Reached when the uri matches lastErrorHtml. No network fetch is made and
                    // only the title and description appear.
                    this.showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }
                // Files and other non-live items use Audio237025TrackInfoCallback. Assets are read
                // through a file descriptor and other items by uri.
                this.pendingItem = item;
                TrackInfoCallback listener = new Audio237025TrackInfoCallback(this, item);
                // Assets are opened through the asset manager, so the path must be relative to the
                // assets root.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio237025/playlist_39";
                        // Asset paths are prefixed with the playlist's asset folder when it has one.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio237025ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item fetches its metadata by uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for instance after the fetch state was cleared, a task built
            // from the activity is posted instead of a fetch.
            if (this.handler != null) {
                this.handler.post(new Audio237025UnableToastTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes each time the
     * menu opens, so the menu agrees with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                // OFF and unlisted modes check repeat_mode_off.
                Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage prompt from ensureStorageThenSetTone. Codes 1, 2 and 3 set sound types
     * 1, 2 and 4 on the stored track when the first result is granted. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSystemSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code and outcome, so a denial or an unrelated
        // result ends it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, checks the manager's last status when the activity comes back.
     * EXPANDED means expand again, and SAVED means reload the file with a 24-hour (86400000 ms)
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            // Any status other than EXPANDED and SAVED leaves the playlist as it is.
            PlaylistStatus status = Audio237025_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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

    /**
     * Marks that this instance is being kept for a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, lastErrorHtml, dialog texts and
     * scroll offset, spinner and refresh flags, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running. onCreate uses its presence as
        // a sign that info was being restored.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog's view, so a later onPrepareDialog can
        // restore it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services unless already bound or pending, registers the three
     * local receivers when missing, then refreshes playback UI. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start, so preference changes made elsewhere apply on
        // return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the player service, so cacheConnection hands it over.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps registrations paired.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio237025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio237025.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters receivers. It then drops view references so the next
     * start looks them up again, and stops the spinner and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping while a save is running avoids starting a second save of the same JSON file.
        if (this.playlistExpandable && !Audio237025_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset together, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are found again lazily through findViewById by setTrackTitle and
        // refreshPlaybackUi.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
        this.stopBlinking();
    }

    /**
     * Applies the toolbar swatch. A background other than -1 also colors the inflated controls
     * bar, and the icon color always goes to applyThemeColors, where -1 again means derive from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this hook to set the screen's layout. onCreate expects the layout to
     * contain the controls stub and the list.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
