/*
 * Runs a playlist screen for bundled audio tracks. Playback is left to a bound AudioService, and
 * per-track download state to a bound AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Audio236271_PlaylistManager, whose results
 * return through PlaylistManagerReceiver and reach the service through syncServicePlaylist.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Service broadcasts drive the seek bar, buttons, title and the paused-time
 * blink, while row context menus lead to sound setting behind permission checks, sharing, a
 * fetched track-info dialog and cache actions.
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
 * Serves as its own click listener for the transport and mode buttons and as the adapter's
 * row-click and row-context-menu listener, which is why refreshAdapter passes this to
 * PlaylistAdapter three times. Most state lives in plain fields that the lifecycle methods, the
 * two service connections and the broadcast receivers all read and write.
 */
public class Audio236271
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Storage-permission request codes, one per sound type. onRequestPermissionsResult and the
     * granted path of ensureStoragePermissionAndSet both map 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM, so a code must keep meaning the same type in both
     * places.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission codes 1 to 3, so the two kinds of request are never confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Runtime permission checked and requested by ensureStoragePermissionAndSet before any track
     * is handed to SetRingtoneService.
     */
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Playlist file name sent with every load, expand and save request to the playlist manager, so
     * all three work on the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Audio236271_playlist.json";
    /**
     * Preferences file for the shuffle and repeat modes; the list scroll position and saved track
     * go instead to getPreferences, the activity's own preferences file.
     */
    private static final String PREFS_NAME = "com.BelvoBex.AudioActivity";
    /**
     * Asset folder of the bundled tracks, given to the playlist builders and used by
     * onPrepareDialog as the folder when no playlist is loaded.
     */
    private static final String PLAYLIST_RESOURCE_PATH = "Audio236271/playlist_33";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum age sent with ordinary playlist
     * loads from onCreate and onRestart; onCreate sends 0 instead when a track-info dialog was
     * open or a fetch was pending.
     */
    private static final long ONE_DAY_MS = 86400000L;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog calls; they must stay distinct
     * because both dialogs go through the same switch statements.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGESS_DIALOG = 3;
    /**
     * Keys in getPreferences written by saveListState; KEY_LIST_INDEX is read back by
     * restoreListPosition to scroll the list to where it was.
     */
    private static final String KEY_STATE = "playerState";
    private static final String KEY_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Intent extra naming a playlist row to start on launch; onCreate reads it into autoPlayTrack,
     * with -1 when absent.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Saved-state keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, its text and scroll offset, the status line and the refresh flags survive
     * recreation.
     */
    private static final String BUNDLE_KEY_INFO_DIALOG_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_INFO_DIALOG_VISIBLE = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_BAD_URL = "LastBad7Html";
    private static final String BUNDLE_KEY_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Action and extras understood by AudioService: the play action is used for the intent wrapped
     * by the cache-and-play PendingIntent, and the track index and player type extras also go with
     * direct play requests.
     */
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String INTENT_ACTION_PLAY = "com.BelvoBex.audio.action.PLAY";
    private static final String INTENT_EXTRA_TRACK_INDEX = "com.BelvoBex.extra.TRACK_INDEX";
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.BelvoBex.extra.PLAYER_TYPE";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.BelvoBex.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_LOAD_INTENT = "com.BelvoBex.extra.PLAYLIST_LOAD_INTENT";
    private static final String INTENT_EXTRA_PLAYLIST_MGR_PREFIX = "com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String INTENT_EXTRA_TITLE = "com.BelvoBex.extra.TITLE";
    /**
     * Context-menu group ids; onContextItemSelected switches on the group to pick the action and
     * reads the item id as the playlist row, so each group id must stay unique.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM_RESUME = 15;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_PLAYLIST_ITEM_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sActivityBridge = new AndromoActivity.ActivityHelper();
    /**
     * Contents of the track-info dialog: loadStreamInfo fills them, onPrepareDialog draws them and
     * hides any section whose text is empty, and the saved-state bundle keeps them across
     * recreation. trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; onPrepareDialog reads it
     * to choose a task, and onSaveInstanceState saves it so a recreated activity knows a fetch was
     * underway.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog; cancelled by the progress dialog's cancel
     * handler and by onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL that isNewUrl rejects; a rejected live stream skips the fetch and shows empty
     * info. It is restored from saved state, and volatile makes a write from any thread visible to
     * the next read.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to show; set by showTrackInfo and cleared by the
     * dialog's OK and cancel handlers. It decides whether onPrepareDialog fills the view and
     * whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to LabelFormatter.getLabel to get fallback text when a share message would otherwise
     * be empty.
     */
    int notificationId = -1;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether the
     * title may be replaced or cleared, and saved across recreation.
     */
    private String statusText;
    /**
     * Whether the playlist is loaded and expanded by the playlist manager rather than built
     * directly from resources; gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first row is played once both the playlist and the audio service are ready;
     * onServiceConnected or refreshAdapter clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Refresh action item, held only when refreshNeeded is set; its action view is expanded while
     * the playlist manager works.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it; also saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Pending sound-setting request: the code is one of the request codes 1 to 3, and the type
     * field holds the playlist row, not a sound type. Both are -1 when nothing is pending, and
     * every outcome path resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Switches for the context-menu entries and the share action; each menu builder and handler
     * checks its own switch.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Background cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingMetadata;
    private SeekBar seekBar;
    /**
     * Bound playback service, taken from the binder in onServiceConnected; null until then and
     * again after onDestroy, so each use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF (223 of 255). applyToolbarTheme replaces both tints with
     * theme-derived colours: defaultTint for idle indicators, activeTint for the transport
     * controls and enabled modes.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int toolbarColor;
    private int activeTint = 0xDFFFFFFF;
    /**
     * serviceBound tracks the live connection; serviceBindRequested stops onStart from binding
     * again while an earlier bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Next visibility the blink timer applies to the current-time view; it flips on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed, so its runnables run on the main thread;
     * showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the service and playlist are ready, taken from the launch intent; -1 means
     * none. It takes precedence over autoPlayPending and is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick applies timeVisible and then flips it, so the current-time view alternates between
     * visible and invisible while playback is paused; stopTimeBlink stops the timer and forces the
     * view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Runs on connecting. It stores the service, redraws the seek bar, starts the pause blink if
     * this list is paused, reconciles the playlists and runs any pending autoplay.
     * serviceRef.get() can give null, so each later step checks audioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder iService) {
            ServiceBinder binder = (ServiceBinder) iService;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBarUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Playlist reconcile: a service with no list or an empty one receives this activity's
            // list. A service holding the same list has its object adopted here and in the
            // adapter, so both sides share one current index and playback state. A service holding
            // some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }
                // Autoplay waits until here because playTrackAt needs the service; a row from the
                // intent wins over autoPlayPending, and both are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat icons from getShuffleMode and getRepeatMode now that
            // the service can also answer for them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference, so code that checks
        // audioService rather than serviceBound still sees the old object.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connecting, stores the cache service and hands it two fixed file names, one to set as
     * current and one to load and merge, before any other cache call; every bind repeats the same
     * setup.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder iService) {
            ServiceBinder binder = (ServiceBinder) iService;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio236271_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingMetadata = null;
        }
    };

    /**
     * Polls the service position once per second while playing. It reposts itself after 1000 ms
     * only when isPlaying is true, so the loop ends by itself on pause or stop. A position of -1
     * means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. A title with details becomes title (artist, album, year)
     * with only the parts present: artist A and year 1999 give Song (A, 1999), and album B alone
     * gives Song (B). Remote items get their URI after a space, and an item with no title falls
     * back to its URI. The result is wrapped in the listening_to string, so a null item yields
     * that string with empty text.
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the code and row first, because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult read them later. Without the permission it either shows the rationale
     * dialog or requests directly; with it, it sets the sound at once and clears the pending
     * request.
     */
    private void ensureStoragePermissionAndSet(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRequestType = index;
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // sees an explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Yes re-issues the request with the stored code; No leaves the permission
                        // missing and clears the pending request, as does cancelling the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio236271.this,
                                    new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            return;
                        }
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under requestCode, which then calls
            // setTrackAsType with the stored row.
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held, so the request code chooses the sound type directly; an unknown
        // code sets nothing but still clears the pending request.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setTrackAsType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setTrackAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setTrackAsType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with maxAgeMillis as the
     * age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio236271.PlaylistManager.action.LOAD", null, this,
                Audio236271_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. A null result, or the shared
     * TrackInfo2.empty() instance compared by reference, gives just the item title and no status
     * block. Otherwise the title gains two line breaks and the current song when there is one, and
     * the status block lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    private void loadStreamInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            // A nonzero status reads as online and zero as offline; the current-listeners string
            // takes both the current and the unique counts.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams;
        // the description still comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows results for item. The pending fields are cleared at once so a later save no longer
     * records a fetch in progress. The dialog work is posted to the main thread, where the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(PROGESS_DIALOG);
                    loadStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the idle tint, SHUFFLE keeps the current drawable
     * and uses the active tint, and any other value falls back to the idle look. The indicator may
     * be missing from the layout, so a null view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = defaultTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity copy and shuffles it when needed. It then sets the mode on the
     * service copy, which is shuffled only when there is no activity copy or hasSameOrder reports
     * an order different from the activity copy. The choice is committed to preferences so
     * getShuffleMode returns it next time. The toast shows only for a non-empty message; the
     * options-menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes to disk before returning, so the saved mode is in place before the
                // toast and any following read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the idle tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint. Any other value falls back to the idle
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = defaultTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to whichever of the service and the activity playlist exists, then redraws
     * the icon, commits the mode to preferences and shows any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both Yes and No and tells them apart by the which argument; back or
     * outside taps reach cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is running and the service holds this activity's playlist, so
     * playback of another list leaves the play button showing. The button views are looked up
     * lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or the file name is null or empty; otherwise checks
     * whether the path the cache service gives for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request, then asks before opening the system page that lets this app
     * package write settings. onActivityResult picks the request up on return; No or cancel drops
     * it.
     */
    private void showWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRequestType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.BelvoBex"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                }
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist; a service with no
        // playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds a list equal to this activity's, its current index
                // stands. Otherwise the new list must be the same list as the service's, or the
                // method returns without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index recovery keeps the service's index if the new list has the same item
                    // there; otherwise the current item is looked up by value, then by URI. For
                    // example, if the service is on row 3 playing X and X now sits at row 5,
                    // indexOf gives 5 and the new list's current index becomes 5. If X is gone, -1
                    // leaves the index untouched.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so the rows show what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, so each message replaces the previous
     * one's text; null or empty messages are ignored.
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
     * Derives the two tints and applies them to the control bar. A color of -1 means use the text
     * colour of the toolbar theme; if that theme attribute is missing, activeTint keeps its value.
     * defaultTint starts equal to activeTint and, when the theme exists, becomes the theme's icon
     * colour for it. Transport controls, title and times get activeTint; the shuffle and repeat
     * indicators get defaultTint until their update methods run.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        defaultTint = activeTint;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            defaultTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes), activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order for external storage, a loaded playlist, a valid row, a non-live item and,
     * for ringtones, a phone radio, showing a long toast at the first failure. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and its answer
     * returns as a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current before handing the list over, so the service receives a list already
     * pointing at it. Nothing is sent unless the adapter has an item at that row and the service
     * reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play request carries the row index; titleView is dropped so the next
            // setTrackTitle looks the view up again.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
            startService(intent);
            titleView = null;
            // If the connection has dropped, the same intent is used to bind again and
            // onServiceConnected redraws the seek bar; otherwise it is redrawn right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type, for example 5, throws
     * IllegalArgumentException with the message Invalid type: 5, so callers must pass only the
     * three types that setTrackAsType uses.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a playlist built with the folder, the automatic source and the current modes
     * through setCurrentPlaylist. It then sends the resource array ids of files, titles,
     * descriptions and types so the manager can expand and save the list. The refresh progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.BelvoBex.Audio236271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio236271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_RESOURCE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio236271_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236271_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236271_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236271_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236271_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With both a playlist and a service present, the row from the intent, or else the
     * first row when autoPlayPending is set, is played under the test below. Either request is
     * cleared once handled; without a playlist or service both are kept for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236271));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Java binds && before ||, so this reads stopped, or paused on a different list; a
                // playing service, or one paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Tries the saved preference first, then the activity playlist, then the service, then OFF.
     * getSavedRepeatMode supplies OFF as its default, so the fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant, so
     * only names written by setRepeatMode belong under this key; the shuffle reader below has the
     * same rule.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row. A -1, returned when no row is fully visible, for example
     * with an empty list, is stored as 0. The playback state and current row are stored alongside
     * when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(KEY_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's, whether or not it is
     * playing; the controls and broadcast handling use it to ignore playback of other lists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * check passes outright.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the device reports a phone radio or when no TelephonyManager is returned.
     * PHONE_TYPE_NONE gives false, which keeps the ringtone entry out of the context menu and
     * blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone files need mounted shared storage; any other state, such as read-only, fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, expands its action view and clears the pending flag; without it,
     * sets progressVisible so that onCreateOptionsMenu expands it once the menu exists.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Finds the seek bar again on each call. When the service holds this list and has a track, the
     * bar's maximum becomes the duration and the progress, times and title are filled; with no
     * track only the progress resets. Otherwise the bar is disabled, the times read 0:00, the
     * title reads no_track, the blinking stops and the rows redraw.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // or the text is missing or reads no_track, so an error text set by the
                    // receiver survives a redraw.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    String totalText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(totalText);
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when it still holds this list and
                // update the time label. Programmatic setProgress calls pass fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The rows are redrawn so none keeps a playing look after the service leaves this
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting the SAVE
     * request, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio236271.PlaylistManager.action.SAVE", null, this,
                Audio236271_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio236271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless both the timer and the view exist; forcing the view visible keeps the
     * time from being left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected reads back. The track-info entry appears only for a real item, the
     * ringtone entry also needs a phone radio, and nothing is added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236271_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityBridge.isReachable(this, "material");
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
     * On return from the write-settings page, the grant is read from canWriteSettings rather than
     * resultCode. If it was granted and a request is pending, the storage step runs next;
     * otherwise the pending request is dropped. Every request code also goes on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    ensureStoragePermissionAndSet(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands this list to the service and starts the list's
     * current row, or row 0 without a playlist. Previous and next ask the service to move only
     * when it holds this list; otherwise they just move this list's current row and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(INTENT_EXTRA_TRACK_INDEX, track);
                    intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * An item id of -1 carries no row and goes to the superclass, as do unknown groups. Handled
     * groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // On Android 6.0 and later a missing write-settings grant sends the user to the system
            // page first. onActivityResult then continues with ensureStoragePermissionAndSet,
            // which finally calls setTrackAsType; notification and alarm follow the same path.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, id);
                    } else {
                        showWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, id);
                    } else {
                        showWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, id);
                    } else {
                        showWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                    }
                }
                break;

            // Builds a plain-text share from the row's item; with no item or no playlist, a toast
            // explains and nothing is shared. An empty text falls back to the LabelFormatter
            // label.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String msgBody = buildNowPlayingText(item1);
                            if (msgBody.length() == 0) {
                                msgBody = getString(R.string.listening_to, LabelFormatter.getLabel(this, notificationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch when the dialog is prepared.
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(id);
                    if (listItem != null) {
                        pendingItem = listItem;
                        showDialog(PROGESS_DIALOG);
                    }
                }
                break;

            // Play and resume both call playTrackAt for the row.
            case CONTEXT_MENU_PLAYLIST_ITEM_PLAY:
            case CONTEXT_MENU_PLAYLIST_ITEM_RESUME:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current item of this list in the
            // service; otherwise the selection has no effect.
            case CONTEXT_MENU_PLAYLIST_ITEM_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_PLAYLIST_ITEM_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // If the row is the service's current item, playback seeks to 0 and the row's cached
            // size is set to 0 when the cache service is bound. For any other row only the cached
            // size is set, and only with the cache service bound. The rows redraw when either
            // happened.
            case CONTEXT_MENU_PLAYLIST_ITEM_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(id), 0);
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
            }
            // Acts only on cacheable, non-live items. It builds a play intent for AudioService
            // with the row, player type 0, playlist id, manager prefix, title and a PendingIntent
            // that reloads the playlist file, then wraps it in a PendingIntent handed to the
            // download. Fresh IdGenerator request codes keep these PendingIntents distinct,
            // because intents that differ only in extras would otherwise map to one PendingIntent.
            case CONTEXT_MENU_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItemCachePlay = playlist.getItem(id);
                    if (audioItemCachePlay != null && audioItemCachePlay.isCacheable()
                            && !audioItemCachePlay.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist plylst = playlist;
                        String title = audioItemCachePlay.title;
                        Intent playIntent = new Intent(INTENT_ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(INTENT_EXTRA_TRACK_INDEX, id);
                        playIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                        if (plylst != null) {
                            playIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, plylst.id);
                        }
                        playIntent.putExtra(INTENT_EXTRA_PLAYLIST_MGR_PREFIX, Audio236271_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(INTENT_EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio236271_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(INTENT_EXTRA_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With the cache service bound, the download starts by a direct call;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItemCachePlay.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItemCachePlay.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same item checks as cache-and-play, but downloads without autoplay, by direct call
            // or by a DOWNLOAD intent.
            case CONTEXT_MENU_CACHE_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling goes only through the bound cache service; without it the selection has
            // no effect.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the row's cached file by direct call, or by a DELETE intent when the cache
            // service is not bound.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and reads the
     * autoplay row from the intent before getting the playlist. Unless the manager is already
     * loading, an expandable playlist is loaded through the manager, and a fixed one is built from
     * the resource arrays and shown at once. If the manager is loading, the result arrives by
     * broadcast, so only the refresh flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio236271_activity_title);
        // The music controls are inflated from a stub; if inflation gives no view, the stub is
        // hidden.
        ViewStub cb = (ViewStub) findViewById(R.id.music_controls);
        if (cb != null) {
            cb.setLayoutResource(R.layout.music_controls);
            cb.setInflatedId(View.NO_ID);
            View cv = cb.inflate();
            if (cv == null) {
                cb.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingTrackInfoState;
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean(BUNDLE_KEY_INFO_DIALOG_VISIBLE);
            showingTrackInfo = showingTrackInfoState;
            lastBadUrl = savedInstanceState.getString(BUNDLE_KEY_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_INFO_DIALOG_ITEM);
            // A saved pendingItem means a fetch was underway, so it counts as a showing dialog and
            // the load below asks for a maximum age of 0.
            if (pendingItem != null) {
                showingTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean(BUNDLE_KEY_PROGRESS_VISIBLE);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfoState = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;
        if (!Audio236271_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236271_track_types,
                    R.array.Audio236271_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start sends 86,400,000 ms, while recreation with the info dialog open or
                // a fetch pending sends 0.
                startPlaylistLoad(!showingTrackInfo && !showingTrackInfoState ? ONE_DAY_MS : 0L);
            } else {
                // Non-expandable lists skip the manager: the expander reads the four resource
                // arrays, takes the saved modes and owner class, and the built list goes straight
                // to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_RESOURCE_PATH;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                       R.array.Audio236271_track_files,
                                       R.array.Audio236271_track_titles,
                                       R.array.Audio236271_track_descriptions,
                                       R.array.Audio236271_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio236271_track_types,
                        R.array.Audio236271_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio236271_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // A value of -1 asks applyToolbarTheme to derive the tints from the toolbar theme;
        // onToolbarSwatchReady applies them again later with the swatch's text colour.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each dialog once, and onPrepareDialog fills it each time it is shown. The info
     * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both
     * its OK and cancel handlers clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGESS_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the pending fetch, forgets the item and
                // removes the dialog; with no task pending it does nothing further.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGESS_DIALOG);
                        }
                    }
                });
                d = pd;
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Pins share as an always-shown action when enabled and removes it otherwise. The refresh item
     * is kept only when refreshNeeded is set, and a progress request recorded while the menu did
     * not exist is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshItem();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending fetch and drops the item and service references before the superclass
     * tears down.
     */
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

    /**
     * The repeat entries act only with a playlist. Share prefers the service's now-playing text,
     * skipping the no_track placeholder, and appends the URI of a remote current item; with no
     * track it builds text from the playlist's current row. If the text is still empty it uses the
     * LabelFormatter label. Unhandled ids and false results go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            case R.id.share: {
                String msgBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                msgBody = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msgBody.length() > 0) {
                            msgBody += " ";
                        }
                        msgBody += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            msgBody = buildNowPlayingText(item1);
                        }
                    }
                }
                if (msgBody.length() == 0) {
                    msgBody = getString(R.string.listening_to, LabelFormatter.getLabel(this, notificationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                startActivity(shareIntent);
                retVal = true;
                break;
            }
            default:
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current row on every pause, so restoreListPosition can return
     * to them later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * The info case fills each section from the stored fields and hides its heading, rule and text
     * when the field is empty. The progress case starts the fetch for pendingItem: a live stream
     * uses StreamInfoTask2, an asset uses AssetInfoTask on an opened file descriptor, and anything
     * else uses StreamInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case INFO_DIALOG: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View v;
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View label = trackInfoView.findViewById(R.id.artist_heading);
                        v = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.album_heading);
                        v = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.year_heading);
                        v = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.shoutcast_heading);
                        v = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.description_heading);
                        v = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The stored scroll offset is applied through post, so it runs
                                // after this method returns and the dialog's text has been set.
                                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(new Runnable() {
                                        public final void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case PROGESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.Listener streamCallback = new Audio236271TrackInfoListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamCallback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // A URL equal to lastBadUrl skips the fetch and shows empty info
                            // straight away.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoCallback cb = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask atask = new AssetInfoTask(cb);
                        pendingTask = atask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_RESOURCE_PATH;
                            // For example, folder Audio236271/playlist_33 and uri a.mp3 open
                            // Audio236271/playlist_33/a.mp3; a null or empty folder opens the uri
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            atask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio236271ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask utask = new StreamInfoTask(cb);
                        pendingTask = utask;
                        utask.execute(new String[]{item.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Audio236271TrackInfoFailedRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens: shuffle
     * off for SEQUENTIAL and on otherwise; repeat single, all, or off for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (miShuffleMode != null) {
            SubMenu smShuffleMode = miShuffleMode.getSubMenu();
            if (smShuffleMode != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final Playlist.ShuffleMode compMode = Playlist.ShuffleMode.SEQUENTIAL;
                final int checkItem = (mode == compMode) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sel = smShuffleMode.findItem(checkItem);
                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }
        MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
        if (miRepeatMode != null) {
            SubMenu smRepeatMode = miRepeatMode.getSubMenu();
            if (smRepeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem sel = smRepeatMode.findItem(checkItem);
                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is checked. The row comes from permissionRequestType; for a known code
     * a grant sets the sound, and a denial just ends the request. The pending request is cleared
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsType(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsType(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsType(permissionRequestType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * For expandable playlists only, the manager's status chooses the refresh: EXPANDED expands
     * from resources again, SAVED reloads with the one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio236271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MS);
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
     * Flags that the instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise no
     * offset is saved and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_INFO_DIALOG_ITEM, pendingItem);
        }
        outState.putString(BUNDLE_KEY_BAD_URL, lastBadUrl);
        outState.putBoolean(BUNDLE_KEY_INFO_DIALOG_VISIBLE, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(BUNDLE_KEY_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_KEY_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_PROGRESS_VISIBLE, progressVisible);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the playback service with a START intent unless a bind is
     * already requested, binds the cache service, and registers the three local receivers.
     * updateSeekBarUi then draws the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
                intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if (!cacheServiceBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so each start registers one fresh set.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio236271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache
     * reconcile, unbinds both services and unregisters the receivers. It then drops cached views
     * so they are looked up again, hides the refresh progress and stops the blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio236271_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        stopTimeBlink();
    }

    /**
     * A colour of -1 means no swatch, so the control bar keeps its background and only the tints
     * are reapplied with the given text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @SuppressWarnings("unused")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by the manager. For LOADED and EXPANDED, isCurrent is worked out
     * before the field is replaced: true when the service has no list or holds the same list as
     * the old one, and false when no service is bound. The new list takes the current repeat and
     * shuffle modes, is synced to the service and shown, and for LOADED it is also saved back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isCurrent = ((p == null) ? true : p.isSameAs(playlist));
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist p = Audio236271_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on this list gets the new object with startIndex reset,
                    // even if syncServicePlaylist returned early.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is expanded from resources instead.
                startPlaylistExpand();
            } else if ("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isCurrent = ((p == null) ? true : p.isSameAs(playlist));
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist p = Audio236271_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // EXPANDED does not call savePlaylist here, because the expand request already
                    // asked the manager to save after expanding.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.BelvoBex.Audio236271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio236271.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING hides the
                // refresh progress.
                String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
        }
    }

    /**
     * Mirrors playback broadcasts into the controls and ignores every one of them while the
     * service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Preparing shows the service's title and the pause button, stops any blink
                    // and resets progress and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped resets progress and time and blanks the title unless it already
                    // reads no_track, so a stopped player shows no track name.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the broadcast is
                    // ignored when no seek bar is held.
                    int pos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any text is blanked unless the title
                // already reads no_track, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast with no message leaves the title
                // alone.
                String errorMsg = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute reach the
         * playlist, services and views through it.
         */
        Audio236271 activity;

        /**
         * Runs off the main thread. With the playback service present, each item's cache entry is
         * reconciled with the cache setting and the file on disk, queued items may be downloaded,
         * stale play marks are reset, and the current item gets the player's state. Without it,
         * only the cache flags are reconciled. Returns true when anything changed, and the loop
         * checks isCancelled before each row.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean retVal = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty(), so isSame
                    // is computed against an empty item.
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    retVal = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSame = audioItem.isSameAs(current);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag survives only when caching is on and the file
                                    // exists; with caching off, the flag is cleared even though
                                    // the file is present. A DOWNLOADED entry without the flag
                                    // gets it under the same test, or falls back to NONE.
                                    if (!(keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on and only
                                // when cacheable and not live. PLAYING or STREAMING marks on any
                                // item that is not the service's current one are reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isSame)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the player, or
                            // PAUSED when paused; a stopped player leaves its state untouched.
                            if (isCurrent && isSame) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                retVal = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached flag and DOWNLOADED entries
                    // are reconciled, and play states are left as they are.
                    int count = activity.playlist.size();
                    retVal = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                retVal = true;
                            }
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and reported a change; the result
         * is unboxed, so doInBackground must return a non-null Boolean.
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
}
