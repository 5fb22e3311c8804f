/*
 * Runs a playlist screen for bundled and remote audio tracks: it lists them in a RecyclerView,
 * drives a bound AudioService through play, pause, stop, seek, previous and next, and mirrors that
 * service's state back into the on-screen controls. onCreate builds the views and either asks
 * Audio237013_PlaylistManager to load or expand the playlist or builds it straight from resource
 * arrays. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers, and onStop undoes all of that. Playlist, service and controls are reconciled whenever
 * the service connects or a playlist broadcast arrives. Shuffle and repeat modes persist in shared
 * preferences, and row context menus set ringtones, share, show track info or manage cached files.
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

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for playlist rows. Each one is passed to PlaylistAdapter when
 * refreshPlaylistView first creates the adapter, so row events come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio237013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares it; isToolbarEnabled returns it as is.
     */
    private static boolean sEnabled = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached with the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * True from cacheConnection.onServiceConnected until onServiceDisconnected or onStop; onStart
     * only binds the cache service while it is false.
     */
    private boolean cacheBound;
    /**
     * Set only from the cache service binder in cacheConnection, so it stays null until that bind
     * completes; every use checks it for null first or falls back to starting the service with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that startRefreshAnimation ran before the options menu supplied refreshItem.
     * onCreateOptionsMenu replays the animation when this is set, and it survives recreation
     * through the instance state bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh menu entry is kept. It becomes true when the playlist can be expanded,
     * and onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the track info dialog is dismissed by OK or cancel.
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState stores it so
     * a recreated activity keeps the same state.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader trackInfoLoader;
    private AudioService audioService;
    /**
     * The list this screen shows. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver, so never keep a
     * separate reference to it across those callbacks.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo relies on this because the info tasks may call back from
     * elsewhere.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237013_activity_title);
    }

    /**
     * Always yields "audio_event"; callers below discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A backColor of -1 leaves the controls bar untouched; any other value is stored and painted
     * onto the music_controls bar. foreColor goes to applyColors, where -1 means take the color
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foreColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return sEnabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key; the answer does not depend on any
     * state of this instance.
     */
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
     * Reloads the content ad into contentAdLayout after the base class handles the delayed load;
     * onCreate makes the same call once at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Whether the track resource arrays describe a playlist that the manager can expand. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Keys for the instance state bundle. onSaveInstanceState writes under them and onCreate reads
     * them back; each key must stay the same in both places or the restored value silently falls
     * back to its default.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * When true, the first successful sync of playlist and service plays track 0. onCreate sets it
     * false and nothing in this file sets it true, so as written only autoPlayTrack starts
     * playback automatically.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means no label chosen yet. onCreate replaces it with LabelFormatter's default, and the
     * share paths use it for the fallback "listening to" text.
     */
    int labelId = -1;
    /**
     * Index of a track to start automatically, taken from the launching intent's "AutoPlayTrack"
     * extra; -1 means none. It is consumed once, either in refreshPlaylistView or in
     * onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and they are saved and restored so an open dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description area. It is read from the ScrollView only while
     * the dialog is showing in onSaveInstanceState, and it is reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. It is non-null while the "getting track info" progress
     * dialog is working, and it is cleared when results arrive, on cancel, and on failure. It is
     * saved in the bundle so onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup: a StreamInfoTask2, AssetInfoTask or StreamInfoTask. It is kept so
     * the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri by isNewBadHtml and carried across recreation in the bundle.
     * The volatile modifier makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Pending action for the permission flow: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
     * The same number is also used as the permission request code, so onRequestPermissionsResult
     * can map the answer back to the action.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending ringtone action applies to; -1 when nothing is pending. It is
     * always cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. updateControls
     * and the broadcast handlers compare it with the no_track string, and it is restored on
     * recreation.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the legacy showDialog and onCreateDialog mechanism. TRACK_INFO shows the details and
     * GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of one already
     * showing instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Starting value of accentColor and indicatorColor; it stays in effect if applyColors finds no
     * toolbar theme to derive colors from.
     */
    private static final int DEFAULT_COLOR = -536870913;
    private int toolbarColor;
    private int accentColor = DEFAULT_COLOR;
    private int indicatorColor = DEFAULT_COLOR;
    /**
     * audioBound follows the live connection. bindPending stops onStart and playTrack from issuing
     * a second bind while one is outstanding; both are cleared in onStop after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the row context menu entries and the share action. All start true here, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Cached control views, looked up lazily with findViewById. onStop nulls seekBar and
     * trackTitleView so they are fetched again, and updateControls refetches seekBar on every
     * call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the next blink tick shows the elapsed-time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * While running, the timer flashes the elapsed time by toggling currentTimeView between
     * visible and invisible on each tick. It is started when playback of this playlist is paused,
     * and stopBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Data file name handed to the cache service in cacheConnection before it loads and merges
     * this screen's own cache file.
     */
    private static final String CACHE_DATA_FILENAME = "audio_cache.dat";

    /**
     * Final step before setting a ringtone, notification or alarm sound: make sure external
     * storage may be written. The type and index are stored first so the asynchronous paths below
     * can finish the job. With the permission already granted the action runs at once; otherwise
     * the system prompt decides, and onRequestPermissionsResult calls startSetRingtoneService. For
     * example, type 3 with index 5 on a device that has already granted the permission sets row 5
     * as the alarm sound and clears the pending fields.
     */
    private void requestStorageAndSet(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, a yes/no dialog comes first.
            // "Yes" requests the permission; "no", any other button, or backing out clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is taken from pendingPermissionRequest
                                        // rather than from type, which at this point hold the same
                                        // value.
                                        ActivityCompat.requestPermissions(Audio237013.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: request directly, with the action type as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already held: map action codes 1, 2 and 3 to the RingtoneManager type
            // constants. Any other code starts nothing but still clears the pending state below.
            switch (type) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second one leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.BelvoBex.Audio237013.PlaylistManager.action.LOAD", null, this, Audio237013_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237013_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result sink for every track info lookup. It clears the task and pending item at once, then
     * does all view and dialog work in a runnable on the main-thread handler, because the lookup
     * listeners may call it from another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The progress dialog is removed rather than dismissed, so showDialog builds it anew
            // next time through onCreateDialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcastInfo = "";
                    // A null info, or the very object TrackInfo2.empty() returns, means nothing
                    // was learned, so only the playlist title is shown and the stream section
                    // stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String ln = System.getProperty("line.separator");
                        // If the stream reports a song title, it goes under the playlist title
                        // after a blank line. For example, item "Radio One" playing "Song X" gives
                        // "Radio One", an empty line, then "Song X".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ln + ln + info.getSongTitle() : item.title;
                        // Builds the stream section one line at a time: online or offline
                        // according to whether status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always opens scrolled to the top; only a restored one reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog runs before the dialog shows and copies the fields just set
                    // into its views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    String url = item.uri;
                    isNewBadHtml(url);
                }
            });
        }
    }

    /**
     * Shuffle on tints the icon with accentColor. Sequential, and any other mode, restore the
     * plain shuffle drawable and tint it with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, updates the icon,
     * stores the mode under PLAYLIST_MODE, and shows msg as a toast when it is non-empty. The
     * service's list is shuffled again only when there is no screen list or hasSameOrder says the
     * two orders differ; when they already match, as after the screen's list was just shuffled, a
     * second shuffle is avoided.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved with commit, which writes synchronously, so a resolveShuffleMode call straight
        // after, such as in onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat one track uses the repeat-one drawable and repeat all uses the plain repeat drawable,
     * both tinted with accentColor. Off, or any other mode, uses the plain drawable with
     * indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter on the next line replaces this one, so the icon
                    // ends up in accentColor.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the screen's list, the indicator and the
     * REPEAT_MODE preference, and finally shows msg when it is non-empty. The menu callers pass
     * null and only the repeat button passes a label.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons, so callers tell yes from no by the which argument. Backing
     * out of the dialog goes to cancelListener instead of either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this screen's
     * playlist; otherwise the play button shows. Exactly one of the two is visible whenever both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True when html is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null string counts as new; a null argument is never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app may not change system settings. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult continues the flow from
     * there. Declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing the service's place in
     * it. If the service holds some other list that is not the one now arriving (per isSameAs),
     * nothing is handed over. Otherwise the service's current index is kept when that row holds
     * the same item the service is playing; if not, the item is looked up by identity and then by
     * uri. For example, a service on row 4 whose item moved to row 2 ends with the new list's
     * current index at 2.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkConsistency();
            // Only a service list that differs from the screen's list needs its position mapped;
            // when they are equal, the new list is handed over as it is.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }
                int selectedIndex = serviceList.getCurrentIndex();
                boolean skipSync = (selectedIndex != -1) && newPlaylist.isValidIndex(selectedIndex) && AudioItem.areSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem());
                if (!skipSync) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        selectedIndex = newPlaylist.indexOf(currentItem);
                        // Fall back to matching by uri when the item itself is not found in the
                        // new list.
                        if (selectedIndex == -1) {
                            selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        selectedIndex = -1;
                    }
                }
                // An index of -1, or one past the end of the new list, leaves the new list's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(selectedIndex)) {
                    newPlaylist.setCurrentIndex(selectedIndex);
                }
            }
            // Carry the service's playback state into the new list so it reflects what is already
            // playing.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Refreshes the seek bar and elapsed time once a second while the service is playing,
     * rescheduling itself on the seek bar and stopping as soon as playback stops or the service is
     * gone. A position of -1 shows "0:00"; the seek bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String timeText;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * has its text replaced.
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
     * Derives the accent and indicator colors and tints every control with them. Passing -1 means
     * take the text color of the toolbar theme; if that theme attribute is missing, accentColor
     * keeps its previous value. indicatorColor starts as the accent and, when the theme exists,
     * becomes ThemeUtils.getIconColor of it. The play, pause, previous, next and time views use
     * the accent; the shuffle and repeat icons use the indicator color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        indicatorColor = accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            indicatorColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order, each ending with a long toast when it fails: external storage
     * mounted, a playlist present, a valid row, not a live stream, and, for a ringtone only, a
     * telephony-capable device. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else {
                // A ringtone needs a phone; notification and alarm sounds are allowed on devices
                // without telephony.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                }
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Makes row playlistIndex current and asks the service to play it. The item is read from the
     * adapter, so a row beyond the adapter's list does nothing. trackTitleView is nulled so that
     * updateControls rewrites the title for the new track. When the service is not yet bound, a
     * bind is started and updateControls is left to onServiceConnected.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        // Assumes recyclerView was set in onCreate; there is no null check here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service receives this screen's list before the play intent, so the track index
            // in the extra refers to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Builds the "listening to" sentence from an item. With a title it is the title plus any of
     * album, artist and year in parentheses, in that order and separated by commas, and then the
     * uri for remote items. For example, title "Intro" with artist "Band" gives "Intro (Band)",
     * and with album "LP" as well gives "Intro (LP, Band)". Without a title the uri alone is used,
     * and a null item leaves the inserted text empty.
     */
    private String nowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String result;
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String location = item.uri;
                result = (location != null && location.length() > 0) ? item.uri : "";
            }
            s = result;
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons and instance state still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a full expansion of the resource-defined playlist. An empty list carrying the
     * resolved modes and this class name is set as the manager's current playlist; the manager is
     * then told to expand from the four resource arrays and save to the JSON file. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237013_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_RESOURCE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237013_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237013_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237013_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237013_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237013_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237013_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asset folder holding the bundled tracks. It becomes the playlist folder and is the fallback
     * folder for building asset paths in onPrepareDialog.
     */
    private static final String PLAYLIST_RESOURCE_PATH = "Audio237013/playlist_16";

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the saved row. Once both playlist and service exist it may start
     * playback: autoPlayTrack, or track 0 when playFirstOnConnect is set, plays only if the
     * service is stopped, or paused on a different list, so running or same-list paused playback
     * is not interrupted. autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio237013));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shared preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because getSavedRepeatMode supplies OFF when the key is absent,
     * the fallbacks to the playlist, the service and finally OFF only run if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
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

    /**
     * Same order as resolveRepeatMode: the saved mode, which defaults to sequential when absent,
     * then the playlist, the service and finally sequential.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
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
     * Enum valueOf throws IllegalArgumentException if the stored text names no RepeatMode
     * constant, so the saved string must always come from mode.name() as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        String modeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Like getSavedRepeatMode: reads PLAYLIST_MODE with a sequential default, and valueOf rejects
     * a stored text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Uses the activity-private preferences, not the shared com.BelvoBex.AudioActivity file that
     * holds the modes.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0, the top of the list, when no position was ever saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible or the list is empty,
     * together with the playlist's playback state name and current index. It writes nothing when
     * the layout manager does not exist yet.
     */
    private void saveListPosition() {
        int currentPosition;
        if (layoutManager != null) {
            currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * True when the service exists and isSameAs says it holds this screen's playlist; it says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) changing system settings needs a per-app grant; earlier versions allow it
     * without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only a phone type of NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have labels here; anything else throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the options menu has
     * not supplied that item yet, the request is remembered in startProgressWhenActionReady and
     * onCreateOptionsMenu runs it later.
     */
    private void startRefreshAnimation() {
        boolean isDeferred = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            isDeferred = false;
        }
        startProgressWhenActionReady = isDeferred;
    }

    /**
     * Collapses the action view if present and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. When
     * the service holds this playlist, the bar is enabled with its maximum set to the track
     * duration, the title is refreshed if it has no real text yet, and the once-a-second updater
     * starts while playing. Otherwise everything resets to "0:00" and no_track, blinking stops,
     * and the rows redraw. Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Refresh the title only when its view is not resolved yet, or no real title
                    // has been shown, so a title set elsewhere, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service holds this playlist; the elapsed-time text follows the drag in every
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrentPlaylist = isPlayingThisPlaylist();
                                if (isCurrentPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Redraw rows so any now-playing marking on them is cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bridges the bound AudioService to this screen. After connecting it refreshes the controls,
     * starts blinking when this playlist is paused, and syncs lists. A service with no list, or an
     * empty one, receives this screen's list. A service already holding the same list makes this
     * screen adopt the service's instance, so both share one current index and state. Any pending
     * autoplay then runs, and the shuffle and repeat icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            updateControls();
            boolean isPlaylistMatch = audioService != null && isPlayingThisPlaylist();
            if (isPlaylistMatch && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean hasEmptyList = serviceList == null || serviceList.size() == 0;
                if (hasEmptyList) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopt the service's object rather than replacing it, so playback already in
                    // progress keeps its position in the list.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connection it points the cache service at audio_cache.dat and starts loading and merging
     * this screen's own cache file. Disconnection also drops the track info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_DATA_FILENAME);
            audioCacheService.startLoadAndMerge("Audio237013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The manager takes the list from its static current-playlist slot, so that slot is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237013.PlaylistManager.action.SAVE", null, this, Audio237013_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237013_playlist.json");
        Audio237013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Nothing is stopped unless the time view has been resolved. The view is made visible again
     * because the timer may have stopped on an invisible tick.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives local broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another list never drives these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistMatch = isPlayingThisPlaylist();
            if (!isPlaylistMatch) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to zero, before
                    // any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to an empty string unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full updateControls, which sets the duration and restarts the
                    // once-a-second updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String text;
                    int pos = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, stamp it with the saved modes, reconcile it with the service and redraw.
     * NOT_LOADED falls back to expanding from resources. An ERROR with status ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list, before it is replaced: true when the service
                // has no list or holds the one this screen showed until now.
                boolean isPlaylistMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio237013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list gets the stored shuffle and repeat modes, not whatever it was
                    // loaded with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Save right away so the next launch can load the list instead of expanding
                    // again.
                    savePlaylist();
                    // If the service was on the old list, or on none, it now receives the new
                    // instance.
                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    isPlaylistMatch = audioService != null && isPlayingThisPlaylist();
                    if (isPlaylistMatch && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio237013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio237013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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
     * Background pass that reconciles cache records with the files on disk and with current
     * playback. The result says whether any record changed, so the rows redraw only then.
     * Everything is reached through owner, so owner must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio237013 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Becomes true when any cache record changed; onPostExecute redraws rows only then.
            boolean doneAny = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheFiles = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean hasSameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds this list, its current item is the one compared
                    // against each row; otherwise no row can match it.
                    AudioItem serviceItem = hasSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean same = item.isSameAs(serviceItem);
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                // A downloaded file is flagged cached only when caching is enabled
                                // and the file exists; otherwise its record goes back to NONE. A
                                // record already flagged cached loses the flag if its file is gone
                                // or caching is off.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheAvailable = cacheFiles && owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isCacheAvailable) {
                                            owner.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        doneAny = true;
                                    }
                                } else {
                                    boolean isCacheAvailable = cacheFiles && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCacheAvailable) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        doneAny = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not cacheable.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!hasSameList || !same)) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    doneAny = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other service states leave it unchanged.
                            if (hasSameList && same) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    doneAny = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    doneAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; no playback states are
                    // touched.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheAvailable = cacheFiles && owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isCacheAvailable) {
                                            owner.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        doneAny = true;
                                    }
                                } else {
                                    boolean isCacheAvailable = cacheFiles && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCacheAvailable) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        doneAny = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return doneAny;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // A cancelled pass touches no views, which matters because onStop cancels it.
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
     * playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The item id carries the row position, so onContextItemSelected reads the
     * action from getGroupId and the row from getItemId. Invalid rows get no entries, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * row. An item id of -1, or an unknown group, goes to the superclass; every handled group
     * returns true, even when its show flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem clickedItem) {
        int position = clickedItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(clickedItem);
        }
        int action = clickedItem.getGroupId();
        switch (action) {
            // Setting a ringtone, notification or alarm sound first needs the system-settings
            // write right, then storage; each step remembers the type and row until the flow
            // completes.
            case 1:
                if (!showRingtoneMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStorageAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (!showNotificationMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStorageAndSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (!showAlarmMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStorageAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (!showShareMenu) {
                    return true;
                }
                // The share text comes from nowPlayingText for the row. The fallback to the label
                // is kept for an empty result, and a missing playlist or row toasts an error
                // instead of sharing.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String subject = nowPlayingText(item);
                        if (subject.length() == 0) {
                            subject = getString(R.string.listening_to, LabelFormatter.getLabel(this, labelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Only stores the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Download with autoplay. A PendingIntent is built that will start AudioService's PLAY
            // action for this row with the playlist id, the manager prefix and the title, plus a
            // second PendingIntent that reloads the saved playlist first. Each gets its own
            // request code from IdGenerator, because PendingIntents with equal intents and the
            // same request code would be the same token. The cache service gets the autoplay
            // intent directly when bound, or through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist savedPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent autoplayIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (savedPlaylist != null) {
                            autoplayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio237013_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.BelvoBex.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio237013_PlaylistManager.createLoadIntent(this, "Audio237013_playlist.json");
                        autoplayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingAutoplayIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingAutoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingAutoplayIntent);
                            } else {
                                Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, for cacheable items that are not live streams. It
            // goes through the bound cache service, or a DOWNLOAD intent when the service is not
            // bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this list and the row is its current
            // one, so an entry on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the row the service is currently on, this seeks to zero and resets the item's
            // recorded size to 0. For any other row only the size is reset, which needs the cache
            // service. Rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(clickedItem);
        }
        return true;
    }

    /**
     * Builds each dialog the first time its id is shown. The track info dialog keeps its inflated
     * view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its parts; OK or
     * cancel clears showingTrackInfo. The progress dialog is indeterminate, and cancelling it
     * stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Only a running lookup is cancelled and the dialog removed; with no task
                        // the cancel just closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * TRACK_INFO copies the stored fields into the dialog: the title, falling back to
     * track_has_no_title, and then for artist, album, year, stream and description it shows
     * heading, divider and text when the string is non-empty and hides all three otherwise.
     * GETTING_TRACK_INFO starts the lookup that suits the pending item, and its result arrives in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // A dialog that is not meant to be showing is left as built; its views are not
                // touched.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView detail = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    detail = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    detail = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    detail = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);
                            // The scroll is applied in a posted runnable so it runs after the new
                            // text has been laid out; scrolling earlier would be limited by the
                            // old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingTrackItem;
                // With no pending item nothing is looked up; the posted Audio237013$19 runnable
                // runs after this method returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio237013$19(this));
                    }
                    return;
                }
                // A live stream whose uri matches lastBadHtml skips the network lookup and shows
                // empty info at once; any other live stream is queried with StreamInfoTask2.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    boolean isNewHtml = isNewBadHtml(url);
                    if (!isNewHtml) {
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    } else {
                        pendingTrackItem = item;
                        StreamInfoTask2.Listener listener = new Audio237013$16(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {url});
                        break;
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio237013$17(this, item);
                    // Bundled assets are opened from the playlist folder. For example, folder
                    // "Audio237013/playlist_16" with uri "a.mp3" opens
                    // "Audio237013/playlist_16/a.mp3"; an empty or null folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoTaskAssets = new AssetInfoTask(listener);
                        this.trackInfoTask = trackInfoTaskAssets;
                        try {
                            String uri = item.uri;
                            String path = uri;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_RESOURCE_PATH;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            trackInfoTaskAssets.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Other non-stream items, those not stored as assets, are read by
                        // StreamInfoTask from their uri.
                        StreamInfoTask trackInfoTaskAudioTool = new StreamInfoTask(listener);
                        this.trackInfoTask = trackInfoTaskAudioTool;
                        String url = item.uri;
                        trackInfoTaskAudioTool.execute(new String[] {url});
                    }
                }
                break;
        }
    }

    /**
     * Saves a lookup in progress, the track info dialog fields and flags, and the title text for
     * onCreate to read back. The scroll offset is captured from the ScrollView only while the
     * dialog is showing, and otherwise is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingTrackItem;
        if (item != null) {
            outState.putParcelable(GETTING_TRACK_INFO, item);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Restoring happens in onCreate, which reads every key written by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the pending action types; a grant runs that action for the
     * remembered row. A denial or an empty result does nothing. The pending fields are cleared in
     * every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when the playlist is expandable; keeping it also replays an animation that
     * was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave handled false, so the superclass is also asked; the repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem clickedItem) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (clickedItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before re-expanding so the list comes back at the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, adding the uri for remote
                // items. Without a service track it uses the playlist's current row, and with
                // neither it falls back to "listening to" plus the screen label.
                String currentlyShared = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentlyShared = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (currentlyShared.length() > 0) {
                            currentlyShared += " ";
                        }
                        currentlyShared += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentlyShared = nowPlayingText(playlist.getCurrentItem());
                }
                if (currentlyShared.length() == 0) {
                    currentlyShared = getString(R.string.listening_to, LabelFormatter.getLabel(this, labelId));
                }
                handled = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyShared);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(clickedItem));
    }

    /**
     * Play hands this list to the service and requests its current row, or row 0 without a list.
     * Pause and stop go to the service. Previous and next go through the service when it holds
     * this list; otherwise they only move the current row locally and redraw. The shuffle button
     * toggles the mode and the repeat button cycles it, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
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
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String label = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, label);
                } else {
                    String label = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, label);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles repeat off, then one track, then all tracks, then off again, toasting the
                // new state each time.
                Playlist.RepeatMode mode = resolveRepeatMode();
                String label = "";
                switch (mode) {
                    case OFF:
                        label = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, label);
                        break;
                    case ONE_TRACK:
                        label = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, label);
                        break;
                    case ALL_TRACKS:
                        label = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, label);
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the controls into the ViewStub, wires the buttons, sets up the
     * list and restores saved fields. It then decides how the playlist arrives: wait for a manager
     * already busy, ask the manager to load an expandable list, or build the list directly from
     * resource arrays. Finally it routes the volume keys to music, loads the content ad, records
     * the rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237013_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Later code calls recyclerView without null checks, so the layout must contain the
        // recycler view.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the first creation picks the default label; labelId is not part of the saved state.
        if (labelId == -1) {
            this.labelId = LabelFormatter.getDefaultLabelId(this);
        }
        boolean loadingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pending item only marks that a lookup was running; the lookup itself
            // restarts when the dialog is prepared again.
            if (pendingTrackItem != null) {
                loadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        boolean needLoadPlaylist = true;
        // While the manager is already loading or expanding, no new request is sent and the result
        // will arrive by broadcast. The expandable flags are recomputed only on a fresh start
        // because a recreation restored them above; an expansion in progress shows the refresh
        // animation.
        if (Audio237013_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237013_track_types, R.array.Audio237013_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237013_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            needLoadPlaylist = false;
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237013_track_types, R.array.Audio237013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000; it drops to 0 while the
                // track info dialog is showing or a lookup was in progress.
                long maxAge = 86400000L;
                if (showingTrackInfo || loadingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
                needLoadPlaylist = false;
            }
        }
        // Lists that cannot be expanded are built here in one step, without the manager, and shown
        // at once.
        if (needLoadPlaylist) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = PLAYLIST_RESOURCE_PATH;
            Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio237013_track_files,
                    R.array.Audio237013_track_titles,
                    R.array.Audio237013_track_descriptions,
                    R.array.Audio237013_track_types);
            filled.source = Playlist.PlaylistSource.AUTOMATIC;
            filled.shuffleMode = resolveShuffleMode();
            filled.repeatMode = resolveRepeatMode();
            filled.ownerClassName = getClass().getName();
            playlist = filled.build();
            refreshPlaylistView();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take colors from the toolbar theme until a toolbar swatch
        // arrives.
        applyColors(-1);
    }

    /**
     * Checks the radio entries that match the resolved modes: any non-sequential shuffle mode
     * checks "on", and one-track or all-tracks repeat checks its own entry, with off as the
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int radioButtonId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    radioButtonId = R.id.shuffle_mode_on;
                }
                MenuItem radioItem = shuffleModeSubMenu.findItem(radioButtonId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int radioButtonId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                    default:
                        break;
                }
                MenuItem radioItem = repeatModeSubMenu.findItem(radioButtonId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the list position on every pause lets restoreListPosition return to the same
        // rows later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the audio service unless bound or a bind is pending, binds the
     * cache service unless bound, and registers the three local receivers. Each receiver is
     * registered once, because onStop unregisters it and nulls the field. updateControls runs
     * before any connection callback, so at first the controls show the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindPending) {
            bindPending = true;
            // The START action with player type 0 is only delivered through the bind; the service
            // is created by BIND_AUTO_CREATE.
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio237013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio237013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops the cached seek bar and
     * title views, and stops the refresh animation and blinking. Clearing the bound flags here
     * lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio237013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlink();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it cannot report into this destroyed activity;
        // the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED leads to expanding again, and SAVED to loading the saved
     * file with a one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio237013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
}
