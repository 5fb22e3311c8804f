/*
 * Shows one audio playlist in a RecyclerView with a bottom bar of playback controls, and drives
 * playback by binding to AudioService and sending it action intents, while a second binding to
 * AudioCacheService handles downloads and cached files. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio238422_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver; AudioServiceReceiver keeps the
 * controls in step with playback broadcasts. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the activity's playlist and the service's. Per-track context menu items
 * lead to ringtone setting through a write-settings then storage permission chain, sharing, a
 * track info dialog fed by background lookup tasks, and cache actions. Bindings and receivers are
 * set up in onStart and released in onStop, so most service calls are guarded by null checks.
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

public class Audio238422 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: showDialog creates each one through onCreateDialog once and
     * refills it through onPrepareDialog on every show, and removeDialog discards the progress
     * dialog so its next show builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone action, while the action codes 1 to 3 go through requestPermissions
     * instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean loggingEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar background given to onToolbarSwatchReady other than ~0; it is painted onto the
     * bottom controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing;
     * updateControls and the receivers compare it with the no_track string to decide whether to
     * overwrite or blank the title, and it survives recreation through the saved state bundle.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks
     * for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after recreation; showTrackInfo resets it to 0 for a newly
     * shown item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, filled by populateTrackInfo and read by
     * onPrepareDialog; each empty or null one hides its heading, divider and text. They are saved
     * and restored with the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the track info context action before the progress
     * dialog opens and consumed by onPrepareDialog, which starts the lookup; it is also saved so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the network lookup and
     * shows empty info. Being volatile, a write from any thread is seen by later reads on other
     * threads. Restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager; it decides whether
     * onCreate loads the saved playlist file, onStop saves it, onRestart reloads it, and whether
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onServiceConnected and refreshPlaylistAdapter consume and clear it, and
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress while the playlist manager
     * expands; null until onCreateOptionsMenu keeps the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the menu exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRefreshing;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when isSameAs matches, so both then read and change the same object.
     */
    private Playlist playlist;
    private TrackInfoLoader infoLoaderItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 as the "not yet set" marker; onCreate replaces it with
     * LabelFormatter.getDefaultLabelId and the share paths pass it to LabelFormatter.getLabel when
     * no track text is available.
     */
    int fallbackColor = -1;
    /**
     * Ringtone action (1 phone, 2 notification, 3 alarm) and track position kept while a confirm
     * dialog, the settings screen or a permission request is open; -1 in either means nothing is
     * pending, and every refusal, cancel or completed request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Tints for the bottom bar: activeColor for buttons, texts and indicators that are on,
     * inactiveColor for shuffle and repeat indicators that are off; applyThemeColors replaces both
     * once theme or toolbar colors are known.
     */
    private int activeColor = ~0x20000000;
    private int inactiveColor = ~0x20000000;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; bindRequested is set before bindService so onStart and playTrack do not bind
     * twice while a connection is still pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags gating the context menu items for ringtone, notification, alarm and share, and the
     * share action in the options menu; onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo and the asset lookup failure path post their UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed once the service and playlist are both present, then reset to -1 so playback starts
     * only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service once bindService completes; the callback refreshes controls,
     * resumes blinking for a paused track of this playlist, reconciles the service's playlist with
     * the activity's, runs any pending auto-play and then redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service in serviceRef; get() can give
                // null, which is why the steps below still test audioService.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

                serviceBound = true;

                updateControls();

                // A paused track of this playlist has its elapsed time blinking, so the blink has
                // to restart after a reconnect, for instance after returning from another screen.
                if(audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if(playlist != null && audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A service with no playlist or an empty one receives the activity's list with
                    // start index 0 and auto-play off, so the service now works from the same data
                    // the list shows.
                    if(pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's instance and gives it to the adapter, so the
                        // current index and playback state shown in the list are the ones the
                        // service changes.
                        if(playlist.isSameAs(pl)) {
                            playlist = pl;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adp != null) {
                                adp.setPlaylist(pl);
                            }
                        }
                    }

                    // autoPlayTrack wins over autoPlayPending; for a launch with AutoPlayTrack 3
                    // this plays track 3 and sets the field back to -1, and both flags end cleared
                    // so a later reconnect does not start playback again.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall
                // back to the service's modes, which are reachable only after connecting.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
    };

    /**
     * Receives the cache service; on connect it names "audio_cache.dat" as the current cache file
     * and then starts loading and merging this activity's "Audio238422_cache.dat", in that order.
     * Disconnecting clears cacheBound and infoLoaderItem.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

                cacheBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.startLoadAndMerge("Audio238422_cache.dat");
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                infoLoaderItem = null;
            }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override public void run() {
                // Each tick shows the time when blinkVisible is true and hides it otherwise, then
                // flips the flag, so two ticks make one blink; stopBlinking stops the timer and
                // forces the view visible again.
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Polls the service for the playback position and moves the seek bar and elapsed time; it
     * reposts itself on the seek bar one second later only while the service reports playing, so
     * the loop ends by itself on pause or stop. updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override public void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int position = audioService.getPosition();

                        // -1 means the service has no position; the bar still gets -1, which
                        // SeekBar clamps to 0, and the text shows 0:00.
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
    };

    /**
     * Builds share text for an item: the title followed by the non-empty artist, album and year in
     * parentheses, separated by commas, then the URI for remote items; with no title the URI alone
     * is used. The result always goes through the listening_to format string, even when it is
     * empty or the item is null.
     */
    private String buildNowPlayingText(final AudioItem ITEM) {
        String rc = "";

        if(ITEM != null) {
            final String TITLE = ITEM.title;
            final String ARTIST = ITEM.artist;
            final String ALBUM = ITEM.album;
            final String YEAR = ITEM.year;

            final boolean HAS_TITLE = (TITLE != null && TITLE.length() > 0);
            if(HAS_TITLE) {
                rc = TITLE;
                final boolean HAS_ARTIST = (ARTIST != null && ARTIST.length() > 0);
                final boolean HAS_ALBUM = (ALBUM != null && ALBUM.length() > 0);
                final boolean HAS_YEAR = (YEAR != null && YEAR.length() > 0);
                // Worked example: title "Song", artist empty, album "Live", year "1999" gives
                // "Song (Live, 1999)"; with only the year it gives "Song (1999)", and with none of
                // the three no parentheses are added.
                if(HAS_ARTIST || HAS_ALBUM || HAS_YEAR) {
                    rc += " (";
                    if(HAS_ARTIST) {
                        rc += ARTIST;
                        if(HAS_ALBUM) {
                            rc += ", " + ALBUM;
                            if(HAS_YEAR) {
                                rc += ", " + YEAR;
                            }
                        }
                        else if(HAS_YEAR) {
                            rc += ", " + YEAR;
                        }
                    }
                    else if(HAS_ALBUM) {
                        rc += ALBUM;
                        if(HAS_YEAR) {
                            rc += ", " + YEAR;
                        }
                    }
                    else if(HAS_YEAR) {
                        rc += YEAR;
                    }
                    rc += ")";
                }
                // Remote items also carry their URI, so "Song (Live, 1999)" with URI u becomes
                // "Song (Live, 1999) u"; rc is never empty here because a title was present.
                if(ITEM.isRemote()) {
                    if(rc.length() > 0) {
                        rc += " ";
                    }
                    rc += ITEM.uri;
                }
            }
            else {
                if(ITEM.uri != null && ITEM.uri.length() > 0) {
                    rc = ITEM.uri;
                }
            }
        }

        // Wrapping happens even for an empty rc, so the caller receives the format string with an
        // empty argument rather than an empty string.
        rc = getString(R.string.listening_to, rc);

        return rc;
    }

    /**
     * Stores the action and track as pending, then checks WRITE_EXTERNAL_STORAGE: if it is already
     * granted the ringtone is set at once and the pending state cleared; if not, a rationale
     * dialog or a direct request follows, and the outcome arrives in onRequestPermissionsResult
     * with the action as request code.
     */
    private void requestStoragePermission(int action, int itemIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = itemIndex;
        final String WRITE_PERM = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if(ContextCompat.checkSelfPermission(this, WRITE_PERM) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; the
            // positive button requests the permission with pendingRequestCode, which equals the
            // action stored above.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_PERM)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio238422.this,
                                        new String[]{ WRITE_PERM },
                                        pendingRequestCode);
                            }
                            break;

                            // No and any other button drop the pending action, so a later
                            // permission or settings result has nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            }
                        }
                        },
                        new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ WRITE_PERM },
                        action);
            }
        }
        else {
            // Ringtone types: 1 = phone, 2 = notification, 4 = alarm
            switch(action) {
            // Actions 1 and 2 map to ringtone types 1 and 2 directly, while action 3, the alarm
            // menu group, maps to type 4; onRequestPermissionsResult uses the same mapping.
            case 1: {
                startSetRingtone(itemIndex, 1);
            }
            break;

            case 2: {
                startSetRingtone(itemIndex, 2);
            }
            break;

            case 3: {
                startSetRingtone(itemIndex, 4);
            }
            break;

            default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the maximum
     * age as an extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(final long MAX_AGE_MILLISECS) {
        Intent intent = new Intent(
                "com.BelvoBex.Audio238422.PlaylistManager.action.LOAD",
                null,
                this,
                Audio238422_PlaylistManager.class);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238422_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);

        startService(intent);
    }

    /**
     * Fills the track info texts: with stream info, the song title goes under the item title after
     * two line separators, and the online state, listeners, peak, maximum and bitrate become one
     * multi-line block; with null info or info identical to TrackInfo2.empty(), only the item
     * title remains and that block is empty. Artist, album and year are always blanked, so the
     * dialog hides those sections.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
        final String NL = System.getProperty("line.separator");

        if(info != null && info != TrackInfo2.empty()) {
            if(info.getSongTitle().length() > 0) {
                // For item title "Radio" and song title "Tune" this yields "Radio", two line
                // separators, then "Tune".
                trackInfoTitle = item.title + NL + NL + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status picks the online string, zero the offline one; every line but the
            // last ends with the platform line separator.
            trackInfoShoutcast = getString(
                    info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + NL;

            trackInfoShoutcast += getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + NL;
            trackInfoShoutcast += getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) + NL;

            trackInfoShoutcast += getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) + NL;

            trackInfoShoutcast += getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog once a lookup finishes or is skipped. The pending task and item are
     * dropped first, then the UI work is posted to handler, so callers on any thread get the
     * dialog on the handler's looper: the progress dialog is removed, the texts filled, the scroll
     * reset to the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem ITEM, final TrackInfo2 INFO) {
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(ITEM, INFO);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(ITEM.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only retints with activeColor; sequential also resets the icon drawable and tints
     * it inactive.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode SHUFFLE_MODE) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(SHUFFLE_MODE) {
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case SEQUENTIAL:
            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, shuffling it when the mode is SHUFFLE,
     * then to the service's playlist, which is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is then shown on the indicator, written to
     * preferences under PLAYLIST_MODE by its enum name, and announced only when a non-empty
     * message is given; the options menu passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode SHUFFLE, final String MESSAGE) {
        if(playlist != null) {
            playlist.shuffleMode = SHUFFLE;

            if(SHUFFLE == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = SHUFFLE;

            if(SHUFFLE == Playlist.ShuffleMode.SHUFFLE &&
            (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(SHUFFLE);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", SHUFFLE.name());
                // commit writes the value to storage before returning.
                editor.commit();
            }
        }

        if(MESSAGE != null && MESSAGE.length() > 0) {
            showToast(MESSAGE);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK both tint with activeColor but choose the repeat and repeat-one
     * icons, while OFF shows the repeat icon in inactiveColor; in ALL_TRACKS the second
     * setColorFilter call replaces the first, so activeColor is the tint that remains.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode REPEAT_MODE) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(REPEAT_MODE) {
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case OFF:
            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service and on the activity's playlist, redraws the indicator,
     * saves the mode under REPEAT_MODE by enum name and shows a toast only for a non-empty
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode REPEAT, final String MESSAGE) {
        if(audioService != null) {
            audioService.setRepeatMode(REPEAT);
        }
        if(playlist != null) {
            playlist.repeatMode = REPEAT;
        }
        updateRepeatIndicator(REPEAT);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", REPEAT.name());
                editor.commit();
            }
        }

        if(MESSAGE != null && MESSAGE.length() > 0) {
            showToast(MESSAGE);
        }
    }

    /**
     * Shows a yes/no dialog whose buttons share one listener, which tells them apart by the which
     * argument; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * The pause button is shown only when playback is on and the service holds this activity's
     * playlist, so exactly one of play and pause is visible; views are looked up lazily and kept
     * in the fields.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        final boolean SHOW_PAUSE = bPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(SHOW_PAUSE) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(SHOW_PAUSE) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that a cache file exists at the path the cache service gives for its name; false when
     * the cache service is not bound or the name is null or empty. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isFileCached(String fileName) {
        boolean rc = false;

        if(audioCacheService != null) {
            if(fileName != null && fileName.length() > 0) {
                File file = new File(audioCacheService.getFilePath(fileName));
                rc = file.exists();
            }
        }

        return rc;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String URI) {
        return URI != null && !URI.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant the system write-settings permission: the positive button opens the
     * system screen through startActivityForResult with REQUEST_CODE_WRITE_SETTINGS, and
     * onActivityResult then resumes the stored action through requestStoragePermission; no or
     * cancel drops it.
     */
    private void requestWriteSettingsPermission(final int REQUEST_CODE, final int TRACK_INDEX) {
        pendingRequestCode = REQUEST_CODE;
        pendingTrackIndex = TRACK_INDEX;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.BelvoBex"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                });
    }

    /**
     * Reconciles a newly loaded playlist with what the service is playing, then installs it in the
     * service. When the service's list differs from the activity's but matches the new one, the
     * service's current index is kept if it is valid in the new list and points at the same item;
     * otherwise the current item is searched first by indexOf, then by URI. A service list that
     * does not match makes the method return without installing anything.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if(serviceList != null) {
                Playlist.checkConsistency();
                // Playlist.checkConsistency() above must run before isSameAs is called.
                if(!serviceList.equals(playlist)) {
                    if(!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = serviceList.getCurrentIndex();

                    // Example: the service's index 4 no longer matches because the new list moved
                    // that track to 2, so indexOf finds 2 and the new list's current index becomes
                    // 2; a service with no current item leaves -1 and the index unchanged.
                    if(serviceTrackIndex == -1 || !newPlaylist.isValidIndex(serviceTrackIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if(audioItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(audioItem);

                            if(serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playback state comes from the service whenever the service has a playlist,
                // including when the index step was skipped because the lists were equal.
                newPlaylist.playbackState = audioService.getState();
            }
            // Each setPlaylist call on the service in this class is paired with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the control tints: ~0 means no text color was supplied, so the toolbar theme's
     * text color is used when that theme attribute exists, and otherwise activeColor keeps its
     * previous value. inactiveColor is the toolbar theme's icon color derived from activeColor, or
     * activeColor itself without such a theme. Shuffle and repeat are tinted inactive here; the
     * indicator update methods retint them by mode.
     */
    private void applyThemeColors(int bodyTextColor) {
        if(bodyTextColor == ~0) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(toolbarThemeId != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = bodyTextColor;
            }
        }
        else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if(playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if(pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if(titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView elapsedText = (TextView)findViewById(R.id.time_current);

        if(elapsedText != null) {
            elapsedText.setTextColor(activeColor);
        }

        ImageView previousIcon = (ImageView)findViewById(R.id.prev);

        if(previousIcon != null) {
            previousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if(nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView remainingText = (TextView)findViewById(R.id.time_total);

        if(remainingText != null) {
            remainingText.setTextColor(activeColor);
        }
    }

    /**
     * Returns null when there is no playlist or the index is out of range.
     */
    private AudioItem getAudioItem(int index) {
        AudioItem rc = null;

        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                rc = playlist.getItem(index);
            }
        }

        return rc;
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, that external storage is
     * mounted, a playlist and the item exist, the item is not a live stream and, for type 1, that
     * the device has a phone radio; each failed check shows a long toast. The service receives the
     * item, the playlist folder and the type.
     */
    private void startSetRingtone(final int TRACK_INDEX, final int RINGTONE_TYPE) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = getAudioItem(TRACK_INDEX);

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(RINGTONE_TYPE);

                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!isCellularPhone() && RINGTONE_TYPE == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);

                        startIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", RINGTONE_TYPE);

                        startService(startIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(RINGTONE_TYPE);

            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one track: it moves the activity's current index, reads the item through the adapter,
     * hands the playlist to the service and sends the play action with the track index. Nothing is
     * sent when the adapter or item is missing or the service is not bound yet, though the local
     * index still moves. recyclerView must be set before this runs.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adp != null ? (AudioItem)adp.getItem(position) : null);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes the next updateControls refetch it and take the
            // service's now-playing text as the new title.
            trackTitleView = null;

            // Binding with the same intent also delivers the service to serviceConnection, whose
            // callback then refreshes the controls.
            if(!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "" + "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display strings; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;

        switch(type) {
        case 1: {
            nameId = R.string.ringtone;
        }
        break;

        case 2: {
            nameId = R.string.notification_sound;
        }
        break;

        case 4: {
            nameId = R.string.alarm_sound;
        }
        break;

        default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result to the JSON file. A playlist built from an expander carrying folder, source, current
     * modes and owner class is stored as the manager's last playlist before the service starts,
     * and refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.BelvoBex.Audio238422.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio238422_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.folder = "Audio238422/playlist_32";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio238422_PlaylistManager.setLastPlaylist(pe.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238422_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238422_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238422_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238422_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238422_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing the activity as context and both listeners, or
     * swaps the playlist into the existing one, then restores the saved scroll position. With a
     * playlist and a service present, pending auto-play runs only when the service is stopped or
     * paused on a different playlist, so a track already playing or this list's paused track is
     * left alone.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio238422));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();

            if(pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Example: AutoPlayTrack 2 while the service is playing another playlist is
                // discarded without playing, because the service is neither stopped nor paused;
                // the field is cleared either way.
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(!autoPlayPending) {
                return;
            }
            else {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, whereas the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        int mode = MODE_PRIVATE;

        return getSharedPreferences("com.BelvoBex.AudioActivity", mode);
    }

    /**
     * Preferences come first; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rc = getSavedRepeatMode();

        if(rc == null) {
            if(playlist != null) {
                rc = playlist.repeatMode;
            }
            else if(audioService != null) {
                rc = audioService.getRepeatMode();
            }
            else {
                rc = Playlist.RepeatMode.OFF;
            }
        }

        return rc;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode rc = getSavedShuffleMode();

        if(rc == null) {
            if(playlist != null) {
                rc = playlist.shuffleMode;
            }
            else if(audioService != null) {
                rc = audioService.getShuffleMode();
            }
            else {
                rc = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return rc;
    }

    /**
     * Reads the enum name saved by setRepeatMode, defaulting to OFF; a stored string that is no
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode rc = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            rc = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return rc;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode rc = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            rc = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return rc;
    }

    /**
     * Scrolls the list to the first visible index saved by saveListPosition, 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            final int FIRST_VISIBLE_INDEX = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(FIRST_VISIBLE_INDEX);
            }
        }
    }

    /**
     * Stores the first completely visible row, writing 0 when the layout manager reports -1
     * because no row is completely visible, together with the playback state name and current
     * track of the playlist when one exists.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and playlist exist and the service's playlist isSameAs the
     * activity's; it does not look at the playback state, so a paused or stopped service still
     * counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean rc = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return rc;
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean rc = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is treated
     * as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show progress when the item exists; otherwise
     * progressRefreshing records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean show = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }

        progressRefreshing = show;
    }

    /**
     * Collapses the progress view and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRefreshing = false;
    }

    /**
     * Rebuilds the bottom bar from the service. The seek bar is enabled only when the service
     * holds this activity's playlist; then, if a track is loaded, its maximum becomes the
     * duration, the title, elapsed and total texts are set, and the progress loop starts while
     * playing. Otherwise everything resets to 0:00 with the no_track title, blinking stops and the
     * list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            boolean enable = true;

            if(audioService == null ||
            !isPlayingCurrentPlaylist()) {
                enable = false;
            }
            if(enable) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when its view is not cached, nothing is known yet
                    // or it still shows no_track, so a title set by a broadcast is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int t = audioService.getPosition();

                    if(t != -1) {
                        seekBar.setProgress(t);

                        setCurrentTimeText(TimeFormatter.format(t));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    t = audioService.getDuration();

                    if(t != -1) {
                        setTotalTimeText(TimeFormatter.format(t));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Start timer to automatically update UI on progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only when the
                // service plays this playlist, though the elapsed text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                // recyclerView must exist in this branch as well.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the activity's playlist to the JSON file; the playlist
     * itself goes through the static setLastPlaylist before the intent is sent rather than as an
     * extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.BelvoBex.Audio238422.PlaylistManager.action.SAVE",
            null,
            this,
            Audio238422_PlaylistManager.class);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238422_playlist.json");
        Audio238422_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until the elapsed time view has been looked up; afterwards the view is always
     * left visible.
     */
    private void stopBlinking() {
        if(blinkTimer != null) {
            if(currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu where the group id names the action and the item id carries the
     * row position: group 6 opens track info, 1 sets the ringtone (only on devices with a phone
     * radio), 2 the notification sound, 3 the alarm sound and 4 shares. onContextItemSelected
     * decodes the same numbers.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu MENU, final int POS) {
        if(playlist != null) {
            if(playlist.isValidIndex(POS)) {
                final AudioItem ITEM = playlist.getItem(POS);

                if(ITEM != null) {
                    MENU.setHeaderTitle(ITEM.title);
                    MENU.add(6, POS, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    MENU.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(showRingtoneItem && isCellularPhone()) {
                    MENU.add(1, POS, 0, R.string.audio_context_menu_ringtone);
                }
                if(showNotificationItem) {
                    MENU.add(2, POS, 0, R.string.audio_context_menu_notification_sound);
                }
                if(showAlarmItem) {
                    MENU.add(3, POS, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(showShareItem) {
                    MENU.add(4, POS, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and "material" to the shared helper to decide whether the parent screen
     * can be reached.
     */
    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen returns, a pending ringtone action moves on to the
     * storage permission step when writing is now allowed; otherwise it is dropped. The base class
     * still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bottom bar. Play hands the activity's playlist to the service and plays its
     * current track, or track 0 without a playlist; pause and stop send actions. Previous and next
     * go to the service when it holds this playlist, otherwise they only move the list's current
     * item. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            final int ID = view.getId();

            if(ID == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int currentTrack = ((playlist != null) ? playlist.getCurrentIndex() : 0);

                    startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(ID == R.id.pause) {
                if(audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
            else if(ID == R.id.stop) {
                if(audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
            else if(ID == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else if(playlist != null) {
                    // Without this playlist in the service only the highlighted item moves, so a
                    // later play starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(ID == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(ID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(ID == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch(mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
                break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices on the group id, with the item id as the row position; -1
     * goes to the base class. Groups 1 to 3 need write-settings access first and storage
     * permission next before startSetRingtone runs; 4 shares, 6 looks up track info, and 11 to 19
     * act on playback or the cache. Every handled group returns true, even when its checks stop it
     * doing anything.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int ITEM_ID = item.getItemId();

        if(ITEM_ID == -1) {
            return super.onContextItemSelected(item);
        }

        final int ITEM_GROUP_ID = item.getGroupId();

        switch(ITEM_GROUP_ID) {
        case 1: {
            // Write-settings access is checked before storage permission; when it is missing, the
            // settings screen runs first and onActivityResult resumes with
            // requestStoragePermission.
            if(showRingtoneItem) {
                if(canWriteSettings()) {
                    requestStoragePermission(1, ITEM_ID);
                }
                else {
                    requestWriteSettingsPermission(1, ITEM_ID);
                }
            }
        }
        break;

        case 2: {
            if(showNotificationItem) {
                if(canWriteSettings()) {
                    requestStoragePermission(2, ITEM_ID);
                }
                else {
                    requestWriteSettingsPermission(2, ITEM_ID);
                }
            }
        }
        break;

        case 3: {
            if(showAlarmItem) {
                if(canWriteSettings()) {
                    requestStoragePermission(3, ITEM_ID);
                }
                else {
                    requestWriteSettingsPermission(3, ITEM_ID);
                }
            }
        }
        break;

        case 4: {
            if(showShareItem) {
                String text = null;
                Intent shareIntent = null;

                // Share text comes from buildNowPlayingText; an empty result is replaced by the
                // fallback label, and no share starts when the item or playlist is missing.
                if(playlist != null) {
                    final AudioItem AUDIO_ITEM = playlist.getItem(ITEM_ID);
                    if(AUDIO_ITEM != null) {
                        text = buildNowPlayingText(AUDIO_ITEM);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if(text != null) {
                    if(text.length() == 0) {
                        text = getString(R.string.listening_to,
                                LabelFormatter.getLabel(this, fallbackColor));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }

                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        }
        break;

        case 6: {
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // lookup that fills the info dialog.
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(ITEM_ID);

                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
        }
        break;

        // Download, then play
        case 11: {
            // Builds the play intent the download fires when done, with track index, playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file, and wraps
            // it in a PendingIntent. Each gets a new IdGenerator request code, because
            // PendingIntents whose intents differ only in extras would otherwise match and share
            // one. A bound cache service starts the download directly; otherwise a DOWNLOAD intent
            // carries the same data.
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(ITEM_ID);
                if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    final String URI = audioItem.uri;
                    PendingIntent pi = null;
                    final int QUEUE_INDEX = IdGenerator.next();
                    final Playlist PLAYLIST = playlist;
                    final String TITLE = audioItem.title;

                    Intent startIntent = new Intent(
                            "com.BelvoBex.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    startIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", ITEM_ID);
                    startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    if(PLAYLIST != null) {
                        startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", PLAYLIST.id);
                    }
                    startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio238422_PlaylistManager.getActionPrefix());
                    if(TITLE != null && !TITLE.isEmpty()) {
                        startIntent.putExtra("com.BelvoBex.extra.TITLE", TITLE);
                    }
                    Intent loadIntent = Audio238422_PlaylistManager.createLoadIntent(
                            this,
                            "Audio238422_playlist.json");
                    PendingIntent restorePlaylist = PendingIntent.getService(
                            this,
                            IdGenerator.next(),
                            loadIntent,
                            0);
                    startIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", restorePlaylist);
                    pi = PendingIntent.getService(
                            this,
                            QUEUE_INDEX,
                            startIntent,
                            0);
                    if(pi != null) {
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(
                                    URI, false, true, pi);
                        }
                        else {
                            Intent download = new Intent(
                                    "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            download.putExtra("com.BelvoBex.extra.FROM_URI", URI);
                            download.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                            download.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pi);

                            startService(download);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        break;

        case 12: {
            // Queues a download without playback, only for remote items that are not live streams.
            if(playlist != null) {
                final AudioItem ITEM2 = playlist.getItem(ITEM_ID);
                if(ITEM2 != null) {
                    if(ITEM2.isRemote()) {
                        if(!ITEM2.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(ITEM2.uri);
                            }
                            else {
                                Intent addIntent = new Intent(
                                        "com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                addIntent.putExtra("com.BelvoBex.extra.FROM_URI", ITEM2.uri);
                                addIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(addIntent);
                            }
                        }
                    }
                }
            }
        }
        break;

        case 13: {
            // Cancelling needs the bound cache service; this group has no intent path.
            if(playlist != null) {
                if(audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(ITEM_ID);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
        }
        break;

        // Both groups simply play the row.
        case 14:
        case 15: {
            playTrack(ITEM_ID);

            getEventName();
            getActivityTitleForAnalytics();
        }
        break;

        case 16: {
            // Pause and stop act only when the row is the current item of the playlist the service
            // holds.
            if(audioService != null) {
                if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(ITEM_ID)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
        }
        break;

        case 17: {
            if(audioService != null) {
                if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(ITEM_ID)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
        }
        break;

        case 18: {
            // For the current item the playback seeks to 0 and the cache size resets to 0; for any
            // other row only the cache size resets, and only with the cache service bound. The
            // list is redrawn when something changed.
            if(audioService != null && playlist != null) {
                boolean needRefresh = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ITEM_ID)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(ITEM_ID), 0);
                    }
                    needRefresh = true;
                }
                else if(audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(ITEM_ID), 0);
                    needRefresh = true;
                }
                if(needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        case 19: {
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(ITEM_ID);
                if(audioItem != null) {
                    if(audioCacheService != null) {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent(
                                "com.BelvoBex.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
        }
        break;

        default: {
            return super.onContextItemSelected(item);
        }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the control bar stub, wires the buttons and the list, restores
     * saved dialog and refresh state, reads AutoPlayTrack, then obtains the playlist. When the
     * manager is not already loading, an expandable playlist is loaded from the saved file and any
     * other is built from resources at once; when it is loading, the result arrives later through
     * the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238422_activity_title);

        final ViewStub STUB = (ViewStub)findViewById(R.id.music_controls);
        if(STUB != null) {
            STUB.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated view keeps the id from its own layout file.
            STUB.setInflatedId(View.NO_ID);
            final View INFLATED = STUB.inflate();
            if(INFLATED == null) {
                STUB.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label id has not been set yet.
        if(fallbackColor == -1) {
            fallbackColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean needSubTask = false;

        // Keys read here must match the ones written in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needSubTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was under way when the activity was destroyed,
            // so like a showing info dialog it requests a max age of 0 for the playlist load
            // below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                needSubTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent INTENT = getIntent();

        if(INTENT != null) {
            autoPlayTrack = INTENT.getIntExtra("AutoPlayTrack", -1);
            INTENT.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if(!Audio238422_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio238422_track_types,
                    R.array.Audio238422_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to
                // long; a restored info dialog or lookup asks for 0 instead.
                final long MAX_AGE_MILLISECS = (showingTrackInfo || needSubTask) ?
                        0 : (1000 * 60 * 60 * 24);	// cache for 24 hours
                loadPlaylist(MAX_AGE_MILLISECS);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // saved modes, so no manager round trip is needed.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                pe.folder = "Audio238422/playlist_32";
                pe = pe.fromResources(
                        this,
                        R.array.Audio238422_track_files,
                        R.array.Audio238422_track_titles,
                        R.array.Audio238422_track_descriptions,
                        R.array.Audio238422_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the restored
            // flags.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio238422_track_types,
                        R.array.Audio238422_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio238422_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /*
          This ensures that the audio volume can always
          be changed via the volume controls
        */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display DISPLAY = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(DISPLAY != null) {
            displayRotation = DISPLAY.getRotation();
        }

        // ~0, all bits set, tells applyThemeColors that no color is given yet, so it derives tints
        // from the theme.
        applyThemeColors(~0);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo. The progress dialog spins
     * indefinitely; cancelling it while a task runs cancels the task, drops the pending item and
     * removes the dialog so the next show builds a new one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater LAYOUT_INFLATER = LayoutInflater.from(this);
                trackInfoView = LAYOUT_INFLATER.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
                alertDialogBuilder.setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                        });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                });
                dialog = alertDialogBuilder.create();
            }
            break;

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                });
            }
            break;

            default: dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the action bar with its icon when enabled, and
     * keeps the refresh item only when needRefreshAction; a progress request recorded before the
     * menu existed is replayed now that refreshMenuItem is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRefreshing) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again.
     * Share builds text from the service's now-playing text plus the URI of a remote current item,
     * or from the playlist's current item when the service has no track, falling back to the label
     * text. Repeat entries act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;

        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        break;

        case R.id.repeat_mode_all: {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        break;

        case R.id.repeat_mode_off: {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        break;

        case R.id.repeat_mode_single: {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        break;

        case R.id.share: {
            String text = "";

            // Example: now-playing "Song" for a remote item with URI u gives the listening_to text
            // for "Song", a space, then u; a now-playing text equal to no_track leaves only u.
            if(audioService != null && audioService.hasTrack()) {
                final String TRACK_NAME = audioService.getNowPlayingText();
                if(TRACK_NAME != null && TRACK_NAME.length() > 0 &&
                !TRACK_NAME.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, TRACK_NAME);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else {
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
            }
            if(text.length() == 0) {
                text = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        break;

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        break;

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        break;

        case R.id.stop: {
            if(audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
            handled = true;
        }
        break;

        default:
            break;
        }

        if(handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the activity leaves the foreground, and
     * retainingInstance is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before each show. For the info dialog the title falls back to
     * track_has_no_title, and each of artist, album, year, stream status and description shows its
     * heading, divider and text only when non-empty. The description scroll is posted so it runs
     * after layout, when scrollTo has content to move.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(textView != null) {
                        String title = trackInfoTitle;

                        if(title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if(id == DIALOG_PROGRESS) {
            // Starts the lookup when the progress dialog is shown. Live streams use
            // StreamInfoTask2, assets use AssetInfoTask, and other files use StreamInfoTask. A stream
            // URI that matches lastBadHtml skips the lookup and shows empty info.
            final AudioItem PENDING = pendingItem;

            if(PENDING != null) {
                if(PENDING.type.isLiveStream()) {
                    if(isNewBadHtml(PENDING.uri)) {
                        pendingItem = PENDING;
                        final StreamInfoTask2.Listener LOADER = new Audio238422StreamInfoListener(this, PENDING);

                        StreamInfoTask2 task = new StreamInfoTask2(LOADER);

                        pendingTask = task;
                        task.execute(PENDING.uri);
                    }
                    else {
                        showTrackInfo(PENDING, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = PENDING;
                    final TrackInfoCallback LOADER = new Audio238422TrackInfoLoadedCallback(this, PENDING);
                    if(PENDING.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(LOADER);

                        pendingTask = task;
                        try {
                            String fileName = PENDING.uri;
                            // Asset paths are prefixed with the playlist folder, or the default
                            // folder without a playlist: folder F and URI a.mp3 open "F/a.mp3"; an
                            // empty folder leaves the name as is.
                            String folder = playlist != null ? playlist.folder : "Audio238422/playlist_32";
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch posts empty info so the progress dialog still
                            // closes.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        showTrackInfo(PENDING, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(LOADER);

                        pendingTask = task;
                        task.execute(PENDING.uri);
                    }
                }
            }
            else {
                // Without a pending item, a runnable reporting the failure is posted instead.
                if(handler != null) {
                    handler.post(new Audio238422UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; a repeat mode
     * outside the three known ones checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Look for the item corresponding with the current playback mode and check it
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch(repeatMode) {
                default:
                case OFF: {
                    menuItemId = R.id.repeat_mode_off;
                }
                break;

                case ONE_TRACK: {
                    menuItemId = R.id.repeat_mode_single;
                }
                break;

                case ALL_TRACKS: {
                    menuItemId = R.id.repeat_mode_all;
                }
                break;
                }

                MenuItem item = subMenu.findItem(menuItemId);

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone actions: 1, 2 and 3 map to types 1, 2 and 4. An empty result
     * array, which an interrupted request gives, or a denial sets nothing; the pending state is
     * cleared in every case, including codes passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        switch(requestCode) {
        case 1: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 1);	// ringtone
            }
        }
        break;

        case 2: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 2);	// notification
            }
        }
        break;

        case 3: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 4);	// alarm
            }
        }
        break;

        default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists a restart re-reads the manager's saved status: EXPANDED starts
     * another expansion and SAVED reloads the file with a max age of 24 × 1000 × 60 × 60 =
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238422_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 1000 * 60 * 60);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change hands over the retained object; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can tell a lookup was under way and load the
        // playlist with a max age of 0.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The dialog view is recreated, so keep the scroll position of the old one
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
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen to its services each time it becomes visible: the audio and cache
     * services are bound, the three local broadcast receivers registered, and the controls
     * refreshed; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so another onStart or a playTrack call
            // before the connection arrives does not bind a second time; the START action and
            // player type 0 go with the binding intent, and BIND_AUTO_CREATE creates the service
            // when it is not running.
            bindRequested = true;

            Intent startIntent = new Intent(
                    "com.BelvoBex.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheServiceConnection hands it over.
        if(!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process through the
            // same manager.
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up UI
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache task,
     * unbinds both services, unregisters the receivers and forgets the cached title view and seek
     * bar so they are found again later. Resetting serviceBound and bindRequested lets onStart
     * bind again; the audioService reference itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Audio238422_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlinking();
    }

    /**
     * ~0 for the background means no swatch color, leaving the bar's background unchanged; the
     * text color always goes to applyThemeColors, where ~0 again means derive from the theme.
     */
    @Override protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
        if(bgColor != ~0) {
            toolbarColor = bgColor;

            LinearLayout bottomToolbar = (LinearLayout)findViewById(R.id.music_controls);

            if(bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*-----------------------------------------------------------------
     ** BEGIN BroadcastReceiver classes
     -----------------------------------------------------------------*/

    /**
     * Receives messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded playlist replaces the activity's, keeps the saved
     * modes, is reconciled with the service, shown, saved, handed to the service when the service
     * had no list or an equivalent one, and the controls and blinking are refreshed. NOT_LOADED
     * falls back to expanding from resources. EXPANDED does the same replacement without saving or
     * control refresh and ends the refresh progress, as does ERROR with status ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();

            if("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(ACTION)) {
                // sameList is computed against the old playlist before it is replaced; a service
                // without a playlist counts as same, while a missing service gives false.
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and then set on the new playlist, so loading
                // keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238422_PlaylistManager.getLastPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /*
                      We may have gotten more recent information from the Service.
                      Defer to the Service for current item's Playing/Paused/etc. state.
                     */
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(ACTION)) {
                expandPlaylist();
            }
            else if("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(ACTION)) {
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist NEW_PLAYLIST = Audio238422_PlaylistManager.getLastPlaylist();

                if(NEW_PLAYLIST != null) {
                    playlist = NEW_PLAYLIST;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /*
                      We may have gotten more recent information from the Service.
                      Defer to the Service for current item's Playing/Paused/etc. state.
                     */
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if("com.BelvoBex.Audio238422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(ACTION)) {
            }
            else if("com.BelvoBex.Audio238422.PlaylistManager.broadcast.ERROR".equals(ACTION)) {
                final String STATUS_STR = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");

                if(STATUS_STR != null) {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus constant.
                    final PlaylistStatus STATUS = PlaylistStatus.valueOf(STATUS_STR);

                    switch(STATUS) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                    }
                    break;

                    default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates controls from audio service broadcasts, ignoring all of them unless the service
     * holds this activity's playlist. State changes set the play and pause buttons, title, time
     * and blinking, then redraw the list; position changes move the seek bar; text changes set the
     * title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(isPlayingCurrentPlaylist()) {
                if("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                    String strState = intent.getStringExtra("com.BelvoBex.extra.STATE");
                    intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name: NullPointerException for
                    // null, IllegalArgumentException otherwise.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);

                    switch(playbackState) {
                    // Preparing already shows pause and resets the time to 0:00 before any
                    // position is known.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default: break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        final int POSITION = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(POSITION);
                        setCurrentTimeText(TimeFormatter.format(POSITION));
                    }
                }
                else if("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Example: text "Next song" while the service is
                    // stopped and the title shows "Old" blanks the title instead.
                    String strText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");

                    if(strText == null || strText.length() == 0) {
                        strText = getString(R.string.no_track);
                    }
                    else {
                        if(audioService != null) {
                            AudioService.PlaybackState appState = audioService.getState();

                            if(appState == AudioService.PlaybackState.Stopped) {
                                if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    strText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(strText);
                }
                else if("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if("com.BelvoBex.broadcast.ERROR".equals(action)) {
                    final String MESSAGE = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");

                    if(MESSAGE != null) {
                        setTrackTitle(MESSAGE);
                    }
                }
            }
        }
    }

    /*-----------------------------------------------------------------
     ** END BroadcastReceiver classes
     -----------------------------------------------------------------*/

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on the background thread.
         */
        Audio238422 outerActivity;

        /**
         * Walks every playlist item the cache knows: a cached flag is cleared when keeping cache
         * is off or the file is gone, and a DOWNLOADED item without the flag gets it when the file
         * exists or falls back to NONE. With the service present, queued remote non-live items
         * download when auto-download is on, PLAYING or STREAMING rows other than the current one
         * become STOPPED, and the current row of this playlist takes STREAMING, PLAYING or PAUSED
         * from the service. Returns whether anything changed.
         */
        @Override protected Boolean doInBackground(Object... params) {
            boolean bResult = false;

            if(outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                boolean bKeepCache = CachePrefs.isCacheEnabled();
                boolean bAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if(outerActivity.audioService != null) {
                    final boolean PLAYING_THIS_PLAYLIST = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item, and the current-row checks below also require
                    // PLAYING_THIS_PLAYLIST.
                    AudioItem currentPlaying = PLAYING_THIS_PLAYLIST ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    final int COUNT = outerActivity.playlist.size();

                    for(int i = 0; i < COUNT && !isCancelled(); ++i) {
                        AudioItem item = outerActivity.playlist.getItem(i);

                        if(item != null) {
                            final String URI = item.uri;
                            final boolean IS_CURRENT = item.isSameAs(currentPlaying);

                            if(outerActivity.audioCacheService.containsItem(URI)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(URI);
                                if(cacheItem.cached) {
                                    // Example: with keeping cache disabled, a cached item fails
                                    // this test even if its file exists, so its flag is cleared.
                                    boolean bCacheCheckedOut = bKeepCache && outerActivity.isFileCached(cacheItem.fileName);

                                    if(!bCacheCheckedOut) {
                                        outerActivity.audioCacheService.setItemFlag(URI, false);
                                        bResult = true;
                                    }
                                }
                                else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean bItemFileExists = bKeepCache && outerActivity.isFileCached(cacheItem.fileName);
                                        if(bItemFileExists) {
                                            outerActivity.audioCacheService.setItemFlag(URI, true);
                                        }
                                        else {
                                            outerActivity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.NONE);
                                        }
                                        bResult = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if(bAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote()) {
                                        if(!item.type.isLiveStream()) {
                                            outerActivity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!PLAYING_THIS_PLAYLIST || !IS_CURRENT) {
                                        outerActivity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.STOPPED);
                                        bResult = true;
                                    }
                                }
                            }

                            // Current item's status
                            if(PLAYING_THIS_PLAYLIST && IS_CURRENT) {
                                CacheItem.CacheState newState;

                                if(outerActivity.audioService.isPlaying()) {
                                    if(outerActivity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if(outerActivity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status.
                                    continue;
                                }

                                outerActivity.audioCacheService.setItemStatus(URI, newState);
                                bResult = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the flag and downloaded-file rules apply; nothing
                    // is downloaded or marked as playing.
                    final int COUNT = outerActivity.playlist.size();

                    for(int i = 0; i < COUNT && !isCancelled(); ++i) {
                        AudioItem item = outerActivity.playlist.getItem(i);

                        if(item != null) {
                            final String URI = item.uri;

                            if(outerActivity.audioCacheService.containsItem(URI)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(URI);
                                if(cacheItem.cached) {
                                    boolean bCacheCheckedOut = bKeepCache && outerActivity.isFileCached(cacheItem.fileName);

                                    if(!bCacheCheckedOut) {
                                        outerActivity.audioCacheService.setItemFlag(URI, false);
                                        bResult = true;
                                    }
                                }
                                else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean bItemFileExists = bKeepCache && outerActivity.isFileCached(cacheItem.fileName);
                                        if(bItemFileExists) {
                                            outerActivity.audioCacheService.setItemFlag(URI, true);
                                        }
                                        else {
                                            outerActivity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.NONE);
                                        }
                                        bResult = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(bResult);
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and
         * changed at least one item.
         */
        @Override protected void onPostExecute(Boolean result) {
            if(!isCancelled() && result.booleanValue()) {
                if(outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
