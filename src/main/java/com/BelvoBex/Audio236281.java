/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist load, expand and save
 * through Audio236281_PlaylistManager. A playlist is either built locally from four resource
 * arrays or requested from the manager, whose broadcast hands it back through a static slot. From
 * there it is pushed to the player service and the list adapter. onStart binds both services and
 * registers three local receivers, and onStop undoes each of them. User actions become intents
 * started on the player service, whose broadcasts update the seek bar, title and buttons.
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
 * Acts as the click listener for the music control buttons and as the row-click and context-menu
 * callback for PlaylistAdapter, so the adapter reports rows by position and every action is
 * resolved against the playlist field.
 */
public class Audio236281 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity and used only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Returned as the analytics type and lowercased by getEventName, so the event name works out
     * to "audio_event".
     */
    private static final String ANALYTICS_TYPE = "Audio";

    /**
     * These codes are used both as permission request codes and as values of pendingRequestCode,
     * so onRequestPermissionsResult can map a grant back to the sound type. SETTINGS_REQUEST is
     * kept apart from them because it comes back through onActivityResult instead.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int SETTINGS_REQUEST = 50;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog dialog mechanism: one for the
     * track info result and one for the progress dialog shown while the lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int INFO_TASK_DIALOG = 3;

    /**
     * The group id of a context menu item selects the action in onContextItemSelected, while the
     * item id carries the row position. onCreateItemContextMenu adds only the info, ringtone,
     * notification, alarm and share groups; the handler also accepts the other groups listed here.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_NOW_PLAYING = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_START_FROM_BEGINNING = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether the service's now-playing text should
     * replace it.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and null again after onDestroy, so every use in this
     * class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. They are written in
     * showTrackInfo, read in onPrepareDialog and saved and restored with the instance state, so an
     * open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. A non-null value means the progress dialog belongs to
     * it, and it is saved as a parcelable so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose info lookup failed. isNewFailedUrl compares against it, and it
     * is stored in the instance state. The field is volatile so a read on any thread sees the
     * latest write.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from the playlist manager and not only from resources. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once both the playlist and the service are ready.
     * refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands. It is null when the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * start the indicator later. It is also saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader loader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks LabelFormatter for a default label. The label is the share text
     * fallback when no track title can be built.
     */
    int defaultTitleIndex = -1;
    /**
     * pendingRequestCode and pendingTrack describe a sound-setting action waiting on a permission
     * or settings round trip; -1 means nothing is pending. Every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Read again in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Fallback tints written as ARGB, white with an alpha of 0xdf. applyToolbarColors replaces
     * them with theme or swatch colors.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set when bindService
     * is called, so onStart and playTrack do not bind a second time before the connection callback
     * arrives; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that gate which context menu entries are added and handled and whether
     * share stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted here run on the UI thread. showTrackInfo relies on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is cleared once played.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service from its binder. On connect it reconciles the activity's
     * playlist with the one the service already holds, then fires any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can yield null, which is why the code below checks audioService
            // again before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar and title reflect the service even when no
            // playlist is loaded yet.
            updatePlayerUi();

            // A paused service on this playlist makes the elapsed-time label blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty list with the same tracks, the activity
                // adopts that very instance, so the current index and state are shared. If the
                // service's list has different tracks, nothing is pushed and the service keeps its
                // own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's list if it holds the same tracks
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each place in this class that hands a playlist to the service resets
                        // startIndex to 0, and most also turn auto-play off so the service waits
                        // for an explicit play request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Update the service with the current list
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist is replaced by the activity's list so
                    // later play intents index into it.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // playTrack finds serviceBound already true here, so it does not rebind. Both
                // auto-play requests are cleared so each fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode can now fall
            // back on the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Hands over the cache service once it is bound. The current cache file is set before the
     * load-and-merge of this activity's own cache file starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio236281_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // loader is dropped together with the cache service.
            loader = null;
        }
    };

    /**
     * Timer whose tick alternates the elapsed-time label's visibility. startBlink starts it on
     * pause, and resetBlink stops it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Does nothing until the label has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while the service is playing. Each run
     * posts itself again only if playback continues, so the chain ends on its own after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    String text = "0:00";
                    // A position of -1 means the service has no position; the label stays at
                    // "0:00", and the SeekBar clamps the -1 progress to its minimum of 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                    }
                    setCurrentTime(text);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from a track's metadata. For example, title "Song", no album, artist "Ann"
     * and year "1999" give "Song (Ann, 1999)"; a remote item then gets a space and its uri
     * appended. With no title the uri alone is used. The result is always wrapped in the
     * listening_to format, so the returned string is not empty even when the inner text is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                result = title;

                // The parentheses appear only when at least one of album, artist or year is
                // present, and the parts are joined with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist)
                            result += ", " + artist;

                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasArtist) {
                        result += artist;

                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasYear)
                        result += year;

                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";

                    result += item.uri;
                }
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Runs a sound-setting action once the external storage write permission is held. A granted
     * permission runs it now. Otherwise the action and track are stored, and either a rationale
     * dialog asks before requesting or the request is sent directly; the result arrives in
     * onRequestPermissionsResult with the action as its request code.
     */
    private void handleStorageAction(int action, int track) {
        pendingRequestCode = action;
        pendingTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio236281.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or any other button drops the pending action, as
                                    // cancelling does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                // The pending fields are left set on purpose, since the permission callback reads
                // pendingTrack.
                return; // postpone until we get the alert back
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return; // postpone until we get the callback
        }

        // Codes other than the three sound types fall through and do nothing.
        switch (action) {
            case REQUEST_SET_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reached only when the permission was already held, so the action has run and nothing is
        // left pending.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.BelvoBex.Audio236281.PlaylistManager.action.LOAD",
                null, this, Audio236281_PlaylistManager.class);
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236281_playlist.json");
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes an info lookup. The task bookkeeping is cleared on the calling thread, and the
     * dialog work is posted to the main-thread handler so lookup callbacks from other threads may
     * call it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog.
                    removeDialog(INFO_TASK_DIALOG);

                    String shoutcast;
                    // TrackInfo2.empty() is compared by reference and marks a lookup with no
                    // result, which yields only the item's title and no stream section.
                    if (result != null && result != TrackInfo2.empty()) {
                        String endOfLine = System.getProperty("line.separator");

                        // When the stream reports a song title it appears under the item title
                        // after a blank line.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + endOfLine + endOfLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status comes from result.status: non-zero reads as online and 0 as
                        // offline. It is followed by current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        shoutcast = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(endOfLine)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(endOfLine)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(endOfLine)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(endOfLine)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts scrolled to the top, unlike a dialog restored after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode, and any other value, resets the shuffle icon and gives it the inactive
     * tint. SHUFFLE only switches the tint to the accent color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields point to the same instance, as after onServiceConnected adopted
                // it, the list was shuffled just above and hasSameOrder is true, so it is not
                // shuffled a second time. With no local playlist the service list is always
                // shuffled.
                boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under "PLAYLIST_MODE" with commit, which writes synchronously, so loadShufflePref
        // sees it at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the normal icon with the accent
     * tint, and OFF or any other value uses the normal icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is handed to the service through setRepeatMode and not by
     * editing its playlist. It is then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener serves both the yes and no buttons and tells them apart by the button
     * argument. Dismissing by back or by touching outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, handler)
                        .setNegativeButton(android.R.string.no, handler)
                        .setOnCancelListener(cancelHandler);

        AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * activity's playlist, so playback of another list still shows play here. Both views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise the cache
     * service resolves the full path and the file system is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null uri never counts as new, so such an item goes straight to an empty result instead of
     * a lookup.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending action, then asks before opening the system screen that grants this
     * package permission to modify system settings. The screen returns to onActivityResult with
     * SETTINGS_REQUEST, which resumes through handleStorageAction.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    // Hands a freshly loaded playlist to the audio service, keeping the
    // current track position when the service holds the same tracks
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // This runs only when the service holds a different playlist object. If its tracks
                // differ from the new list the method returns without pushing anything, so the
                // service keeps playing its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept if it points at the same item in the new list.
                    // Otherwise the current item is searched by identity and then by uri; for
                    // example, a service playing item X at index 3 while X sits at index 5 in the
                    // new list moves the new list to index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so rows are drawn as
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // The push also happens when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queueing.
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
     * Picks the accent and inactive colors and tints the control views. A swatch value of -1 means
     * no swatch, and the accent comes from the toolbar theme's text color; if the theme attribute
     * is missing, the accent keeps its previous value.
     */
    private void applyToolbarColors(int swatchPriColor) {
        // Without a swatch color, take the primary color of the toolbar theme
        if (swatchPriColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchPriColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = swatchPriColor;
            }
        }
        else
            accentColor = swatchPriColor;

        // inactiveColor starts equal to the accent and is replaced by the theme's icon color when
        // a toolbar theme exists.
        inactiveColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the accent for active modes.
        ImageView shuffleIndicator = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Asks SetRingtoneService to install a track as a ringtone, notification or alarm sound,
     * passing the item, the playlist folder and the type. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and phone capability for
     * ringtones only. For example, a device without telephony can set a notification sound but
     * gets the unable_to_set_ringtone_on_wifi toast for a ringtone.
     */
    private void setRingtone(int track, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up only once; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to position and asks the service to play it. The item is fetched
     * through the adapter, so recyclerView must already exist. Nothing is sent when the adapter
     * has no item there or the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
            // The service is started and not only bound, so playback continues after onStop
            // unbinds it.
            startService(playIntent);

            // Clearing the cached view makes updatePlayerUi take the branch that refreshes the
            // title from the service's now-playing text.
            titleView = null;

            // When not yet bound, the same intent is used to bind; the UI update then happens in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type. The callers in this class pass only the three supported types.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest text.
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
     * Starts a fresh expansion of the playlist from resources. A playlist skeleton with folder,
     * source, modes and owner class is put in the manager's static slot before the intent is sent,
     * and the four resource array ids tell the manager what to fill it with. The manager saves the
     * result itself and announces it with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.BelvoBex.Audio236281.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236281_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio236281/playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio236281_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236281_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236281_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236281_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236281_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236281_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the progress indicator now, or defers it until the menu exists.
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and otherwise
     * swapping its playlist, then restores the saved scroll position. Auto-play then fires only if
     * the service is stopped, or paused on a different set of tracks. A paused session of this
     * same list is therefore never restarted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio236281);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrack(autoPlayTrack);
                // The auto-play track is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else {
                // With no pending request nothing happens, and autoPlayPending is already false.
                if (!autoPlayPending)
                    return;

                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes. List position uses the separate
     * per-activity file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatPref defaults to OFF when nothing is stored, so the fallbacks to the playlist, the
     * service and OFF apply only when it returns null, which happens when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String text = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored text is not the name of an
            // enum constant.
            result = Playlist.RepeatMode.valueOf(text);
        }
        else
            result = null;

        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String text = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(text);
        }
        else
            result = null;

        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION)
                firstCompletelyVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);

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
     * The main gate for letting service state drive this screen: true only when the service is
     * connected and holds the same tracks as this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so writing is always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as phone capable; only an explicit PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as progress. Without a menu item the request is
     * remembered in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    /**
     * Also clears a deferred request, so a menu built later does not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressStartPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again each time because onStop clears it. With no service on this playlist, everything
     * resets to "0:00", the no_track title and play shown, and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title is unknown or
                    // shows the no_track placeholder, so a text set by a broadcast is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    String text = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);

                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);

                    setTotalTime(text);

                    // Starts the once-a-second progress chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // The listener is replaced on each refresh, which needs no removal.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled, so progress set by the updater does not
                        // cause a seek. A drag seeks only when the service plays this playlist and
                        // otherwise only moves the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.BelvoBex.Audio236281.PlaylistManager.action.SAVE",
                null, this, Audio236281_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio236281_playlist.json");

        Audio236281_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Works only once the label has been looked up; it stops the blinker and leaves the label
     * visible.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // onItemClick is called when user selects a row
    // in the main UI, not a context-menu item.

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // onCreateItemContextMenu is called when the user taps a row
    // and holds it for some time

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The row position is used as the menu item id, and onContextItemSelected reads it back
        // from there. Ringtone is offered only on phone-capable devices, and the other entries
        // follow their feature switches.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_GROUP_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isPhoneCapable())
                contextMenu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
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
        // Delegates to the shared helper with "material" as its second argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles return from the write-settings screen. The result code is not examined; the
     * permission is read again instead. If it is now held, the stored action goes on to the
     * storage permission step, and if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1)
                    handleStorageAction(pendingRequestCode, pendingTrack);
            }
            else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts at its
     * current index. Prev and next use the service only when it is playing this playlist, and
     * otherwise move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent buttonIntent = null;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist the service is told to start at index 0.
                    playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    buttonIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(buttonIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    buttonIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(buttonIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the row position. It was added as the item id in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // An id of -1 cannot be a row, so the item goes to the base class.
        if (position == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        Intent intent = null;

        switch (item.getGroupId()) {
            // The item is stored before showDialog, because onPrepareDialog for INFO_TASK_DIALOG
            // reads pendingItem to start the lookup.
            case CONTEXT_GROUP_GET_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(INFO_TASK_DIALOG);
                    }
                }
                break;
            case CONTEXT_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions first need permission to write system settings, then the
                    // storage permission, and only then setRingtone.
                    if (canWriteSettings())
                        handleStorageAction(REQUEST_SET_RINGTONE, position);
                    else
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                }
                break;
            case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleStorageAction(REQUEST_SET_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;
            case CONTEXT_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleStorageAction(REQUEST_SET_ALARM_SOUND, position);
                    else
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String name = buildNowPlayingText(audioItem);
                            // name falls back to the default label inside the listening_to format
                            // when it is empty.
                            if (name.length() == 0)
                                name = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultTitleIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, name);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The completion intent
            // carries the position, player type, playlist id, manager action prefix and title. It
            // also nests a PendingIntent that lets the service reload the saved playlist.
            case CONTEXT_GROUP_PLAY_CACHED:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // the system reuses a PendingIntent whose request code and intent match,
                        // even when the extras differ.
                        int requestCode = IdGenerator.next();

                        Playlist autoPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent completionIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                                this, AudioService.class);
                        completionIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                        completionIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null)
                            completionIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID",
                                    autoPlaylist.id);
                        completionIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio236281_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            completionIntent.putExtra("com.BelvoBex.extra.TITLE", itemTitle);

                        // Lets the service reload the saved playlist when it starts playing
                        Intent refreshServiceIntent = Audio236281_PlaylistManager.createLoadIntent(
                                this, "Audio236281_playlist.json");
                        completionIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        refreshServiceIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, completionIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the same autoplay PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);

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
                break;
            // Same path as play-cached but with auto-play off, so the track is only stored.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_NOW_PLAYING:
            case CONTEXT_GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a long press on another row cannot stop playback.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track of the service's playlist the player seeks to 0. In either
            // case a bound cache service gets size 0 recorded for that uri, and the rows are
            // redrawn only when something changed.
            case CONTEXT_GROUP_START_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(position), 0);

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // A bound cache service deletes directly; otherwise a DELETE intent starts it.
            case CONTEXT_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.BelvoBex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Each group handled above counts as consumed, even when its checks skipped the action.
        return true;
    }

    /**
     * Builds the screen, restores dialog and menu state, then obtains the playlist: from the
     * manager when it is expandable, or from resources otherwise. Views are looked up right after
     * super.onCreate, so the layout must be in place by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio236281_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the inflated layout's own root id instead of assigning a new one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1)
            defaultTitleIndex = LabelFormatter.getDefaultLabelId(this);

        boolean showingBadUrlMessage;
        // showingBadUrlMessage becomes true when a track info dialog was open or a lookup was
        // pending. That choice sets the load age below: 0 in those cases and one day otherwise.
        if (savedInstanceState != null) {
            showingBadUrlMessage = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingBadUrlMessage;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingBadUrlMessage = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showingBadUrlMessage = false;

        // Check for call from notification
        Intent intent = getIntent();
        // A launch intent can name a track to play once both the list and the service are ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested by a load, and a plain one
        // is built from the four resource arrays and shown at once. When the manager is still busy
        // from an earlier instance, the activity waits for its broadcast and only resets the flags
        // on a fresh start.
        if (!Audio236281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236281_track_types, R.array.Audio236281_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !showingBadUrlMessage ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio236281/playlist_18";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio236281_track_files,
                        R.array.Audio236281_track_titles,
                        R.array.Audio236281_track_descriptions,
                        R.array.Audio236281_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio236281_track_types, R.array.Audio236281_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio236281_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme defaults apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs. Cancelling the progress dialog cancels the running lookup and
     * removes the dialog. The track info dialog's view is kept in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case INFO_TASK_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling when no task is running leaves the dialog to be dismissed as
                        // usual without removing it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(INFO_TASK_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a deferred progress request
        // is started now that the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container used in onCreate.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items report false without a playlist, and both shuffle
     * items always report false, so in those cases the base class also gets the item. Share text
     * comes from the service's current track, then from the playlist's current item, then from the
     * default label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                result = playlist != null;
                if (result)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_off:
                result = playlist != null;
                if (result)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                result = playlist != null;
                if (result)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.share:
                String urlString = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and a remote item adds its uri, as in buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        urlString = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (urlString.length() > 0)
                            urlString += " ";

                        urlString += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    urlString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (urlString.length() == 0)
                    urlString = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, defaultTitleIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, urlString);
                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position and playback state are saved each time the activity leaves the
        // foreground.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG, each of the five sections shows its heading, line and text only when
     * its field is non-empty, and hides all three otherwise. For INFO_TASK_DIALOG the lookup task
     * is chosen and started here, so each showing of the progress dialog starts a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View labelHeading;
        View labelLine;

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    labelHeading = trackInfoView.findViewById(R.id.artist_heading);
                    labelLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelHeading = trackInfoView.findViewById(R.id.album_heading);
                    labelLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelHeading = trackInfoView.findViewById(R.id.year_heading);
                    labelLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelHeading = trackInfoView.findViewById(R.id.description_heading);
                    labelLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the dialog

                            final ScrollView scrollView1 = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView1 != null) {
                                // Posted so the scroll runs after the dialog's view is laid out;
                                // scrolling before layout would have no effect.
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelLine != null)
                            labelLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case INFO_TASK_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri failed last time is not queried again and gets an
                    // empty result right away.
                    if (item.type.isLiveStream()) {

                        // A stream whose info lookup failed last time is not queried again

                        if (isNewFailedUrl(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio236281$16(this, item));
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio236281$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            currentTask = assetInfoTask;

                            try {
                                String url = item.uri;
                                // The asset path is folder plus "/" plus uri, for example
                                // "Audio236281/playlist_18/a.mp3" for uri "a.mp3". With an empty
                                // folder the uri alone is used.
                                String folder = playlist != null ? playlist.folder : "Audio236281/playlist_18";
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the bookkeeping is cleared and
                                // an empty result is posted, so the progress dialog is still
                                // removed.
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other non-live items are read over their uri by StreamInfoTask,
                            // using the same callback.
                            StreamInfoTask audioInfoTask = new StreamInfoTask(listener);
                            currentTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio236281$19(this));
                }
                break;
        }
    }

    /**
     * Called right before the menu is shown, every time it is shown. You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, and the one for the
        // current repeat mode, with off as the default.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by handleStorageAction, and the track comes from
     * pendingTrack. An empty grantResults array means the request was cancelled. The pending
     * fields are cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, and SAVED reloads the file if it is less than a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio236281_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Set when the activity is handing over state for a configuration change, and cleared
        // again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is stored so onCreate can restart the lookup after recreation.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Last stream info URL that failed, so it is not queried again
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // save the scroll position of the track info dialog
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services if needed, registers the three local receivers once
     * each, and refreshes the UI. The refresh shows the disabled state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.BelvoBex.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and clears
        // the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // Audio Service Messages

            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio236281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart in the same spirit. The playlist is saved unless the manager is already
     * saving or expanding, services are unbound, receivers unregistered, cached views dropped, and
     * the progress indicator and blink stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio236281_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
        resetBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // Apply custom color for the music controls background
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. For a loaded or expanded playlist it notes
     * whether the service had no list or the same tracks as the old one. The stored modes are then
     * put onto the new list, the list is handed to the service and the adapter, and the service is
     * forced onto the new list when the note was true.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean servicePlaylistSame = false;

            if ("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        servicePlaylistSame = true;
                    else
                        servicePlaylistSame = servicePlaylist.isSameAs(playlist);
                }

                // The modes are read before the playlist is replaced, so the stored preferences
                // win over the modes in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio236281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager; the expanded branch
                    // skips this because expansion already saves.
                    savePlaylist();

                    // servicePlaylistSame can only be true inside the audioService null check
                    // above, so audioService is non-null here.
                    if (servicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved version of the playlist, so expand it right away
                expandPlaylist();
            }
            else if ("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        servicePlaylistSame = true;
                    else
                        servicePlaylistSame = servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio236281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.BelvoBex.Audio236281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.BelvoBex.Audio236281.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the progress indicator. valueOf throws
                // IllegalArgumentException on an unknown status name.
                String value = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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
     * Applies player broadcasts to the UI, but only while the service plays this activity's
     * playlist; broadcasts about other lists are ignored. Every state change ends with a redraw of
     * the rows so their play markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.BelvoBex.extra.STATE");
                    intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or not a known state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }

                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            // The title is cleared after a stop unless it already shows the
                            // no_track placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlayerUi restarts the once-a-second progress chain that
                            // stopped while paused.
                            updatePlayerUi();

                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    }
                } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text is blanked if
                    // the service is stopped and the title is not the placeholder, which keeps a
                    // stopped player from showing a track name.
                    if (status == null || status.length() == 0)
                        status = getString(R.string.no_track);
                    else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            status = "";
                    }

                    setTrackTitle(status);
                } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files
    // on disk and with the player; returns whether anything was changed
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads and updates.
         * doInBackground reads these fields from a background thread.
         */
        Audio236281 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            String address;
            CacheItem item;
            CacheItem.CacheState state;
            boolean changed = false;

            Playlist playlist = owner.playlist;
            // Nothing happens without both a playlist and a bound cache service. With a player
            // service, cached flags are checked against disk, queued items may start downloading,
            // and the player state is marked on the current row; without one, only the flags are
            // checked.
            if (playlist != null && owner.cacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownloadQueued = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean servicePlaylistSame =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so comparisons use an empty item instead of a track from another list.
                    AudioItem current = servicePlaylistSame ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            address = audioItem.uri;

                            boolean isCurrent = audioItem.isSameAs(current);

                            if (owner.cacheService.containsItem(address)) {
                                item = owner.cacheService.getCacheItem(address);
                                if (item.cached) {
                                    // A flagged item loses its flag when caching is off or its
                                    // file is gone. A DOWNLOADED item without the flag gains it if
                                    // the file exists, and otherwise falls back to NONE.
                                    if (!(keepCached && owner.cachedFileExists(item.fileName))) {
                                        owner.cacheService.setItemFlag(address, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.cachedFileExists(item.fileName))
                                        owner.cacheService.setItemFlag(address, true);
                                    else
                                        owner.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                state = item.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not a live stream.
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        owner.cacheService.download(audioItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistSame || !isCurrent)) {
                                    // a track no longer being played must not stay in a playing state
                                    owner.cacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while playing, and
                            // PAUSED when paused; in any other player state it is left untouched.
                            if (servicePlaylistSame && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused())
                                        continue;

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.setItemStatus(address, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the cached flag and the DOWNLOADED state are
                    // reconciled, and rows needing no change are skipped.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            address = audioItem.uri;

                            if (owner.cacheService.containsItem(address)) {
                                item = owner.cacheService.getCacheItem(address);
                                if (item.cached) {
                                    if (keepCached && owner.cachedFileExists(item.fileName))
                                        continue;

                                    owner.cacheService.setItemFlag(address, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (keepCached && owner.cachedFileExists(item.fileName))
                                        owner.cacheService.setItemFlag(address, true);
                                    else
                                        owner.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
