/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle and repeat commands to a bound AudioService, while a bound
 * AudioCacheService handles downloads and cache records. Service state reaches the UI through
 * local broadcasts caught by inner receivers, which onStart registers and onStop unregisters along
 * with the two service bindings. Playlist loading, expansion and saving go through a separate
 * playlist manager service that answers with broadcasts; the activity then swaps its playlist
 * field and pushes the new list into the audio service. Shuffle and repeat modes are kept in
 * shared preferences. Track info dialog state and refresh spinner state survive recreation through
 * the saved instance bundle.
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
 * Implements the click listener for the transport and mode buttons, plus the adapter's item-click
 * and context-menu callbacks, so list rows can start playback and build per-track menus that
 * onContextItemSelected later decodes.
 */
public class Audio236276 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Cache reconciliation task; onStop cancels it with interruption and clears the field whenever
     * it is set.
     */
    private PlaylistCacheTask expandTask;
    /**
     * Obtained in onCreate and used for every receiver registration and unregistration; onCreate
     * runs before onStart, so it is always set by the time onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is dropped unless the service
     * holds a playlist that isSameAs the one shown here, so a different playlist playing elsewhere
     * never moves this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            RecyclerView.Adapter adapter;
            int seekPosition;

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The STATE extra has to name a PlaybackState constant exactly; valueOf throws on a
            // null extra or an unknown name, and nothing here catches it.
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent.getStringExtra("com.BelvoBex.extra.STATE");
                receivedIntent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its title, show the pause button, and zero the
                    // bar and time label before the first POSITION_CHANGED arrives.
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

                    // updateControls re-reads duration and position from the service and restarts
                    // the once-a-second progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The blinker toggles the current time label on and off to show that playback
                    // is paused; Playing, Preparing and Stopped all call stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop nulls seekBar, so it is looked up again here. The title is cleared
                    // only when it holds something other than the no-track placeholder, which
                    // keeps that placeholder on screen after a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so rows are rebound against the new
                // service state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = receivedIntent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = receivedIntent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line; a broadcast without a message leaves the
                // title unchanged.
                String msg = receivedIntent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored shuffle and repeat modes, push it into the service and refresh
     * the list; NOT_LOADED falls back to expanding from the resource arrays; an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean wasPlaying = false;
            Playlist currentPlaylist;
            String status;
            PlaylistStatus playlistStatus;

            if ("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying indicates whether the same playlist was playing when it was loaded
                wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the playlist field is replaced, because getRepeatMode and
                // getShuffleMode fall back to the current playlist's modes when preferences cannot
                // be opened.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // A null current playlist means the manager handed nothing over, so the screen
                // keeps its old list and controls unchanged.
                currentPlaylist = Audio236276_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the reloaded list back through the manager with the reapplied shuffle
                    // and repeat modes.
                    savePlaylist();
                    // wasPlaying was worked out against the old playlist. Repeating the assignment
                    // from syncServicePlaylist means the service holds the new instance even when
                    // that method returned early, provided the service was on the old list or had
                    // none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // The swap itself produces no Paused broadcast, so blinking is restarted here
                    // when the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved copy, so the list is rebuilt from the bundled
                // resource arrays.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as the LOADED branch but without a save, since expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner is
                // collapsed whether or not a playlist arrived.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio236276_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio236276.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING needs UI work, which is stopping the spinner that expandPlaylist
                // started.
                status = receivedIntent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result and error broadcasts; it is registered in onStart and
     * dropped in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    private static boolean debugEnabled = true;
    /**
     * Static helper from the base activity type; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper sAndromoHelper = new AndromoActivity.ActivityHelper();

    /**
     * Copy of the title line text. setTrackTitle sets it, it is saved across recreation, and
     * several branches compare it to the no-track string before deciding whether to overwrite the
     * title.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and nulled in onDestroy. Controls check it for null
     * because commands issued before binding completes have nowhere to go.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to starting
     * AudioCacheService with an explicit intent that carries the same data.
     */
    private AudioCacheService audioCacheService;

    /**
     * When set, the next refreshList or service connection that has a playlist starts track 0;
     * onCreate clears it, so only an explicit launch index triggers playback on a fresh start.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It controls
     * loading on create, saving on stop and reloading on restart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader metadataTask;

    protected RecyclerView recyclerView;

    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Lazily looked up by setTrackTitle; playTrack and onStop null it to force a fresh lookup.
     */
    private TextView trackTitleView;
    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. refreshList or
     * onServiceConnected, whichever reaches it first with a service and playlist, consumes it
     * once.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set while the base class retains a non-configuration instance and cleared on every pause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshInProgress;

    /**
     * -1 until onCreate resolves the default label, which share text falls back to when no track
     * description is available.
     */
    int defaultNameRes = -1;
    /**
     * Context-menu action code (1 ringtone, 2 notification, 3 alarm) and track index, remembered
     * across the permission prompts; -1 in both means nothing is pending.
     */
    private int pendingPermType = -1;
    private int pendingPermIndex = -1;

    /**
     * Tint for the transport buttons and time and title labels; applyToolbarColor replaces it from
     * the toolbar theme or from the swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons in their inactive state, derived from the accent.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Stops onStart from issuing a second bind while one is in flight; onStop clears it together
     * with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Becomes true only in onServiceConnected and false on disconnect or unbind; playTrack uses it
     * to decide between binding and refreshing controls.
     */
    private boolean serviceBound = false;

    /**
     * Tracks the cache service binding so onStart binds it once and onStop unbinds it once.
     */
    private boolean cacheBound;
    /**
     * True while the track info dialog is up. It is saved so onPrepareDialog refills the dialog
     * after recreation; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which context actions
     * onContextItemSelected acts on; shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blinker tick gives the time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread, so runnables posted to it run on the UI thread; track info
     * callbacks use it to get back there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog copies them
     * into the views; they are fields so onSaveInstanceState can carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a restored non-null value
     * makes onCreate treat an info fetch as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelling the spinner dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri compared by isDifferentFromLastHtml. A live stream whose uri equals it skips the network
     * lookup and shows empty stream info. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share sentence for one track: the title, then a parenthesised list of whichever
     * of artist, album and year are non-empty, joined by comma and space, and for remote items the
     * uri. For example, title "Song", artist "A", no album, year "1999" and remote uri u give
     * "Song (A, 1999) u" inside the listening_to format. Without a title only the uri is used.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            boolean haveTitle = title != null && title.length() > 0;
            if (haveTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesised part is built only when at least one of the three fields is
                // present, so a bare title gets no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    // The decorated text replaces title so the uri step below appends after the
                    // closing bracket.
                    title = result + ")";
                }

                result = title;
                // title is non-empty on this branch, so a space always separates it from the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // The result always goes through the listening_to format string, even when it is empty
        // because the item is null or has neither title nor uri.
        return getString(R.string.listening_to, result);
    }

    /**
     * Dispatches context-menu picks. The group id chooses the action and the item id carries the
     * track index, as onCreateItemContextMenu sets them up. Menus that did not come from a list
     * row arrive with item id -1 and go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        int groupId;
        AudioItem audioItem;
        Intent intent = null;

        switch (itemId) {
            case -1: // context menu wasn't launched from a list item
                return super.onContextItemSelected(menuItem);

            default:
                groupId = menuItem.getGroupId();
                switch (groupId) {
                    // Ringtone, notification and alarm follow the same path: if modify-settings is
                    // already allowed, go straight to the storage permission check; otherwise send
                    // the user to the system settings page first. The group number becomes the
                    // pending permission type.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;

                    // Shares describeItem's text as plain text. A missing playlist or item shows a
                    // toast and no share sheet opens.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    String trackDesc = describeItem(audioItem);

                                    if (trackDesc.length() == 0) {
                                        trackDesc = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultNameRes));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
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

                    // Track info: remember the item and show the spinner dialog; onPrepareDialog
                    // for id 3 then starts the lookup for pendingItem.
                    case 6:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;

                    // Download then play: builds a PLAY intent for this track, wraps it as a
                    // PendingIntent, and hands it to the cache service as the autoplay intent
                    // along with a PendingIntent that reloads the saved playlist file. Live
                    // streams and items that are not cacheable are ignored.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes keep the two PendingIntents distinct,
                                // because getService with the same request code and an equal
                                // intent returns the existing PendingIntent instead of a new one.
                                int pendingIntentId = IdGenerator.next();

                                Playlist list = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio236276_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio236276_PlaylistManager.createLoadIntent(this, "Audio236276_playlist.json");
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound service takes a direct call; otherwise an explicit
                                    // DOWNLOAD intent starts the service with the same uri and
                                    // autoplay data.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent url = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        url.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                        url.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                        url.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(url);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download only, with autoplay off; live streams and items that are not
                    // cacheable are skipped.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both codes start playback of the chosen row through playTrack.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;

                    // Pauses only when the clicked row is the current track of the playlist the
                    // service holds. startIndex and autoplay are reset first so the service does
                    // not jump on its own.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // Same guard as pause, but sends the service's stop action.
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // Reset: for the current track, rewind to 0 and zero the cached size for its
                    // uri; for any other row, only the size is zeroed, and only when the cache
                    // service is bound. The list redraws only if something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                            boolean refresh = false;

                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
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

                    // Removes the row's file from the cache, directly or through a DELETE intent
                    // when the service is not bound.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                } else {
                                    intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Unknown groups go to the base class; handled groups fall through to return
                    // true so the event counts as consumed.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then chooses a
     * playlist source. If the manager is already loading, its broadcast delivers the list.
     * Otherwise an expandable playlist is loaded from the manager's saved file, and a plain one is
     * built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These locals feed the load age chosen below; the field showingTrackInfo is set
        // separately from the saved state.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio236276_activity_title);

        // Swaps the stub for the controls layout. NO_ID leaves the inflated root with the id its
        // own layout declares. If inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need a listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameRes == -1) {
            defaultNameRes = LabelFormatter.getDefaultLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Key spellings here must match onSaveInstanceState exactly, or the restored values
            // silently read as null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title line before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            // A spinner requested before the menu existed is replayed when onCreateOptionsMenu
            // builds the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so after recreation only an explicit launch index triggers
        // playback.
        autoPlayPending = false;

        // A manager already loading will broadcast its result, so this branch starts no second
        // load and only restores the refresh item state.
        if (!Audio236276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio236276_track_types,
                    R.array.Audio236276_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist file is accepted when it is up to 86400000 ms (24 hours) old.
                // When the info dialog is being restored or an info fetch is pending, a max age of
                // 0 is passed instead.
                startPlaylistLoad(
                        !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built in place from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Audio236276/playlist_21";
                pe = pe.fromResources(
                        this,
                        R.array.Audio236276_track_files,
                        R.array.Audio236276_track_titles,
                        R.array.Audio236276_track_descriptions,
                        R.array.Audio236276_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                Playlist playlist = pe.build();
                this.playlist = playlist;
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio236276_track_types,
                        R.array.Audio236276_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio236276_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display may be missing, in which case rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Chooses the accent color. -1 reads the text color of the themed toolbar context and leaves
     * the previous accent if that theme attribute is missing; any other value is used as given.
     * The shuffle and repeat tint then comes from the theme's icon color for that accent, or the
     * accent itself. Transport buttons and time and title labels take the accent.
     */
    private void applyToolbarColor(int accentColorContrasted) {
        int resId;
        Context context;
        int pressedColor;

        if (accentColorContrasted == -1) {
            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                context = ThemeUtils.getThemedContext(this, resId);
                pressedColor = ThemeUtils.getTextColor(context);
                accentColor = pressedColor;
            }
        } else {
            accentColor = accentColorContrasted;
        }
        iconColor = accentColor;
        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            context = ThemeUtils.getThemedContext(this, resId);
            iconColor = ThemeUtils.getIconColor(context, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no swatch color, so the controls bar keeps its color and only the
     * accent is reapplied; an accent of -1 then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColorContrasted) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColorContrasted);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236276_activity_title);
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type codes 1, 2 and 4 to their labels; any other code throws
     * IllegalArgumentException. Callers turn the menu's alarm code 3 into 4 before calling.
     */
    private String getTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks before starting SetRingtoneService: external storage must be mounted, the index must
     * be valid, live streams are refused, and a ringtone (type 1) needs a device that reports a
     * phone type. Each failure shows a toast instead of starting the service.
     */
    private void setRingtoneType(int index, int type) {
        boolean mounted = isStorageMounted();
        String typeName;
        if (mounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // mounted is reused here to hold the phone-type check from canSetRingtone.
                        mounted = canSetRingtone();
                        // Only ringtones are blocked on devices without telephony; notification
                        // and alarm sounds still go through.
                        if (!mounted && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts; read-only mounted storage is treated as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for a non-null uri unequal to lastBadHtml; when lastBadHtml is null every non-null
     * uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from the info tasks' callbacks. It clears the pending fetch at once, then on the main
     * thread dismisses the spinner and fills the dialog fields. With real stream info, the title
     * gets the current song after a blank line, and a status block lists online state, listeners,
     * peak, maximum and bitrate. Otherwise only the item's title and description are used.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    String shoutCast;
                    // TrackInfo2.empty() is compared by reference here.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status line picks online for any non-zero status and offline for 0;
                        // each following line is one formatted string resource.
                        shoutCast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + newline +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                        + newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are set to the empty string so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = description;
                    trackInfoAlbum = description;
                    trackInfoYear = description;
                    trackInfoDescription = audioItem.description;
                    // A freshly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog once it has been created and calls
                    // onPrepareDialog every time, which copies these fields into the views.
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when switching to SHUFFLE. The service copy is shuffled only when its order differs from the
     * freshly shuffled local one, so the same instance, or one with identical order, is not
     * shuffled a second time. The mode is stored under PLAYLIST_MODE and an optional toast
     * confirms it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
        Playlist svcPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diffPlaylist = true;
                if (playlist != null) {
                    diffPlaylist = !svcPlaylist.hasSameOrder(playlist);
                }
                if (diffPlaylist) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously before returning.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted icon color; SHUFFLE keeps the current
     * drawable and tints it with the accent; any other value resets icon and color and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newPlaylistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter = accentColor;
            switch (newPlaylistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = iconColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. The fallbacks to the playlist, the service and then OFF apply
     * only when the preferences cannot be opened, because loadRepeatMode otherwise defaults a
     * missing key to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rc = loadRepeatMode();
        if (rc == null) {
            if (playlist != null) {
                rc = playlist.repeatMode;
            } else if (audioService != null) {
                rc = audioService.getRepeatMode();
            } else {
                rc = Playlist.RepeatMode.OFF;
            }
        }
        return rc;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode rc = loadShuffleMode();
        if (rc == null) {
            if (playlist != null) {
                rc = playlist.shuffleMode;
            } else if (audioService != null) {
                rc = audioService.getShuffleMode();
            } else {
                rc = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return rc;
    }

    /**
     * Unlike shuffle, the service is told directly through setRepeatMode while the local playlist
     * field is updated as well; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon in the muted color, ONE_TRACK the repeat-one icon, ALL_TRACKS the
     * plain icon. Both active modes finish tinted with the accent by the filter applied after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = accentColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = iconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns null only when the preferences cannot be opened. A missing key yields OFF; a stored
     * name that no longer matches a constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Returns null only without preferences; a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Reads the activity-private preferences from getPreferences, which are a separate file from
     * the mode preferences in getPrefs.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
    }

    /**
     * A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
     * 0. Playback state and current index are recorded next to the scroll index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastListIndex = i != -1 ? i : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);
                    if ((playlist != null)) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the player's playlist in line with the given one, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist is not equal
        // to the playlist field, it still has to be the same logical list as the new one, or the
        // method returns without touching the service. The service's current index is then carried
        // over, or found again by item and then by uri when the old index no longer points at the
        // item the service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // Example: the service was on index 3, but the new list inserts a track before
                    // it, so index 3 now holds a different item; indexOf then finds the playing
                    // item at 4.
                    if (i == -1 || !newPlaylist.isValidIndex(i) || !AudioItem.areSame(newPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // If both lookups fail, i stays -1 and the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // Copies the service's real playback state into the list the UI shows.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every setPlaylist call in this class is followed by resetting startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service holds a list that isSameAs the shown one, whether or not it is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view as a spinner. Without a menu item, refreshInProgress stays
     * true so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Also clears the pending flag, so a spinner that was never shown is not replayed later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Before API 23 modify-settings is granted at install, so the check only runs on M and later.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Syncs the controls with the service. When the service holds this playlist and has a track,
     * the bar range is the duration and progress the position, the title is filled if it is blank
     * or the placeholder, and polling starts while playing. Otherwise everything resets to zero
     * and the no-track title. The seek bar is looked up again on every call because onStop nulls
     * it.
     */
    private void updateControls() {
        int currentPosition;
        String positionText;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00; for example, 75000 would format through
                    // TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second while playing; this call
                        // starts that chain.
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call. A user drag seeks the service only
                // when it holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
    }

    /**
     * Asks the playlist manager to load the saved json file, accepting it only if it is no older
     * than maxAgeMilliseconds; PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the
     * outcome.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.BelvoBex.Audio236276.PlaylistManager.action.LOAD", null, this, Audio236276_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236276_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Polls the service position once a second; the chain stops as soon as the service reports it
     * is not playing. A -1 position is still passed as progress, which the SeekBar clamps to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentTime;
            String formattedTime;

            if (audioService != null) {
                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        formattedTime = TimeFormatter.format(currentTime);
                        setCurrentTime(formattedTime);
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is cached after the first successful lookup.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the toggle and
     * forces the label visible, so a pause can never leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view is not found, so saved state and later comparisons
     * stay in step with what should be shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this playlist;
     * exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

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
     * Publishes a playlist built with folder, source and modes as the manager's current playlist,
     * then asks the manager to expand it from the resource arrays and save afterwards. The result
     * comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and the spinner shows
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio236276.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236276_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio236276/playlist_21";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio236276_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236276_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236276_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236276_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236276_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236276_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Second permission step after modify-settings: WRITE_EXTERNAL_STORAGE. If it is granted,
     * setRingtoneType runs, with menu code 3 mapped to alarm type 4. If not, the app either
     * explains first in a dialog or requests directly, using the menu code as request code so
     * onRequestPermissionsResult knows which action to resume. Declining or cancelling clears the
     * pending pair.
     */
    private void checkPermissionAndSet(final int type, final int index) {
        pendingPermType = type;
        pendingPermIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio236276.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermType = -1;
                                        pendingPermIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermType = -1;
                                pendingPermIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneType(index, 1);
                    break;
                case 2:
                    setRingtoneType(index, 2);
                    break;
                case 3:
                    setRingtoneType(index, 4);
                    break;
            }
            pendingPermType = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * True when the device reports a phone type other than none, and also when no TelephonyManager
     * is available.
     */
    private boolean canSetRingtone() {
        boolean rc = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            rc = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return rc;
    }

    /**
     * Asks for confirmation, then opens the system page for this package's modify-settings
     * permission with request code 50; onActivityResult calls checkPermissionAndSet again if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermType = type;
        pendingPermIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package part of the uri has to match the app's package for
                                // the settings page to show this app.
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermType = -1;
                                pendingPermIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingPermIndex = -1;
                    }
                });
    }

    /**
     * Moves the local current index, reads the row's item from the adapter, and if it exists hands
     * the playlist to the service and sends PLAY with the index. Without a service the call only
     * moves the current index. Clearing trackTitleView forces a fresh lookup on the next title
     * update.
     */
    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // If not yet bound, the same intent is used to bind; onServiceConnected later
                    // refreshes the controls.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Installs or updates the adapter, restores the scroll position, then handles one-shot
     * autoplay. A launch track index plays if the service is stopped, or paused on a different
     * playlist; otherwise track 0 plays only when autoPlayPending is set. Without a service,
     * autoplay waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236276));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylistPlaying;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The launch index is used once, even if the service was busy and nothing started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio236276.PlaylistManager.action.SAVE", null, this, Audio236276_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236276_playlist.json");
        Audio236276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Id 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog and for
     * reading the scroll offset when saving state. Id 3 is the indeterminate fetch spinner;
     * cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not brought
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * For id 2, copies the fields into the view and hides the heading, divider and text of each
     * empty section. For id 3, starts the info fetch for pendingItem: live streams use
     * StreamInfoTask2 unless the uri equals lastBadHtml, assets are opened from the playlist
     * folder, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        View artistHeading;
        View artistLine;
        TextView textView;

        if (dialogId == 2) {
            // The view is only filled while the flag is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.album_heading);
                artistLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                artistLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.description_heading);
                artistLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout has measured the
                        // description text.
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask2.Listener listener = new Audio236276$16(this, audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    TrackInfoCallback listener = new Audio236276$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // The asset path is folder plus "/" plus uri; for example, folder
                            // "Audio236276/playlist_21" and uri "a.mp3" give
                            // "Audio236276/playlist_21/a.mp3". An empty folder leaves the bare
                            // uri.
                            String folder = playlist != null ? playlist.folder : "Audio236276/playlist_21";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            task.execute(fileDescriptor);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio236276$18(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, a runnable built for this activity is posted to the main
                // thread.
                if (mainHandler != null) {
                    mainHandler.post(new Audio236276$19(this));
                }
            }
        }
    }

    /**
     * Yes and No share one listener, which branches on the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is reused, so quick repeated taps replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * When enabled, share is pinned as an action with its icon; otherwise it is removed. The
     * refresh item is kept only for expandable playlists, and a spinner requested earlier is
     * replayed now that the item exists. The result goes through a base-class overload that takes
     * the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text, plus the uri for remote items; then falls
            // back to describing the playlist's current item, then to the app label.
            case R.id.share:
                String shareMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareMsg.length() > 0) {
                                shareMsg += " ";
                            }
                            shareMsg += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = describeItem(playlist.getCurrentItem());
                }

                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultNameRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns there after the expanded
                // playlist is shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle entries leave result false, so the base class's handler also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only once a playlist exists; otherwise the base class handles the
            // pick.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, with the group id naming the action and the item id
     * holding the row position for onContextItemSelected. The ringtone entry appears only on
     * devices with telephony; invalid positions get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && canSetRingtone()) {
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
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate knows an info fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the view only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services unless already bound, registers each receiver once (onStop nulls the
     * fields), then refreshes the controls. Binding completes asynchronously, so the first
     * updateControls may show the disconnected state until onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type read from the stored preference each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelvoBex.Audio236276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelvoBex.Audio236276.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves scroll position and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the base class is retaining an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, reconciles with the manager's last status: EXPANDED runs expansion
     * again, SAVED reloads the file within the 24-hour limit, and any other status leaves the list
     * unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio236276_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters the receivers and drops cached views so they are looked
     * up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio236276_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * the local current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        int id;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.BelvoBex.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the modify-settings page; the result code is ignored and the
        // permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingPermIndex != -1) {
                    checkPermissionAndSet(pendingPermType, pendingPermIndex);
                }
            } else {
                pendingPermType = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu codes that checkPermissionAndSet passed; 3 maps to
     * alarm type 4. The pending pair is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingPermIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingPermIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingPermIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermType = -1;
        pendingPermIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gets the service from the binder's serviceRef. If the service has no playlist or an empty
     * one, it receives this screen's list; if it holds a logically same list, this screen adopts
     * that instance and hands it to the adapter. Pending autoplay runs after that, then the mode
     * indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means index and state changes on either side
                    // are visible to both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat and starts loading and merging this screen's
     * Audio236276_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio236276" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Replaced in onStart by the player type from preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reconciles cache records with files on disk and with playback, in the background. For each
     * playlist item the cache knows, cached items whose file is missing lose the cached flag, and
     * DOWNLOADED items become cached if the file exists or reset to NONE. With a service, queued
     * items start downloading when auto-download is on, stale PLAYING or STREAMING marks become
     * STOPPED, and the playing item is marked. Returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Has to be assigned before execute(); doInBackground reads it without a null check.
         */
        Audio236276 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            boolean hasPlaylist = activity.playlist != null;
            boolean itemPlaying;

            if (hasPlaylist && activity.audioCacheService != null) {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean enableQueue = CachePrefs.isAutoDownloadEnabled();
                boolean playlistPlaying = false;
                if (activity.audioService != null) {
                    playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so a cancelled run stops before
                        // the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            itemPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // The file check fails whenever caching is disabled, so
                                    // turning the cache off clears every cached flag on the next
                                    // run.
                                    boolean fileExists = keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stored = keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (stored) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState newState = cacheItem.state;
                                if (enableQueue && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !itemPlaying)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its mark alone.
                            if (playlistPlaying && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stored = keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (stored) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list redraws only for a run that finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
