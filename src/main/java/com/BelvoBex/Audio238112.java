/*
 * Shows one playlist of audio tracks in a RecyclerView with player controls, and drives playback
 * by binding to AudioService and sending it action intents, while AudioCacheService tracks
 * downloaded copies. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio238112_PlaylistManager service, whose finished list arrives in a local
 * broadcast and is read from that manager's static current playlist. Both services are bound and
 * the three local receivers registered in onStart, then released in onStop. Shuffle and repeat
 * modes persist in shared preferences and are reapplied to every new list.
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
 * Audio238112 activity
 */
public class Audio238112 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean listControlsEnabled = true;
    /**
     * One helper instance is shared by every instance of this activity; isParentReachable asks it,
     * with the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the toolbar swatch background once onToolbarSwatchReady receives one; it keeps its
     * default while the swatch reports -1.
     */
    private int controlsBackgroundColor;
    /**
     * Besides mirroring the visible title, it is compared with the no_track string to decide
     * whether the service's now-playing text may replace it, and it survives re-creation through
     * the "StatusText" bundle key.
     */
    private String statusText;      // saved status text
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first connection; nearly every caller checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with the local broadcast manager: onStart
     * creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection arrives and cleared on disconnect or unbind, so onStart binds
     * the cache service again only when this is false.
     */
    private boolean cacheBound;
    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Like audioReceiver, non-null only between registration in onStart and unregistration in
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the playlist manager's load, expand, save and error broadcasts;
     * null again after onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created first in onCreate because onStart and onStop register and unregister all three
     * receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a sync task never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved under "TrackInfoScrollY" and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, written to the saved-state bundle and
     * shown by onPrepareDialog, which hides any section whose string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; the context menu sets it before showing the progress
     * dialog, and it is saved as the "GettingTrackInfo" parcelable so the fetch can be resumed
     * after re-creation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * Declared volatile so a value written on another thread is seen by isNewHtml on the main
     * thread; it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it selects load versus static build in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific autoPlayTrack is set, the first track is played once both the
     * service and a playlist are ready; each consumer clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows loading progress; null when the menu has not
     * been built or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can start the progress once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog can be refilled after re-creation.
     */
    boolean showingTrackInfo;
    /**
     * The list the screen shows; it is replaced by the manager's loaded or expanded list, or by
     * the service's own instance when both describe the same tracks.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingCacheState;
    /**
     * The seek bar and text views are looked up lazily and cached; onStop drops the seek bar and
     * title references so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no label chosen yet; onCreate swaps it for the default label id from
     * LabelFormatter, which the share actions use as fallback text.
     */
    int accentColor = -1;
    /**
     * Request number (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1
     * when nothing is pending; paired with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index the pending ringtone request applies to, or -1; both fields are reset together
     * after every answer or cancel.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint for the accent and icon colors; applyControlColors overwrites both from the
     * toolbar theme or swatch.
     */
    private int accentTint = -536870913;
    private int iconTint = -536870913;
    /**
     * serviceBound becomes true only when the connection arrives, while bindRequested is set as
     * soon as bindService is called; checking both in onStart stops a second bind while the first
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which context menu entries are added and whether the chosen action
     * runs; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    // Track to start playing once the service and playlist are ready
    private int autoPlayTrack = -1;

    //#BEGIN SERVICE_CONNECTIONS
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on the main thread when bindService succeeds: it stores the service, refreshes the
        // controls, restarts blinking when paused, reconciles the two playlists, starts any
        // pending autoplay and finally redraws the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the binder is a ServiceBinder whose referenced service is an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before refreshPlaybackUi so the UI sees a bound service; playTrackAt relies on
            // this flag to skip a second bind.
            serviceBound = true;
            // Update UI
            refreshPlaybackUi();

            // Start blinking the time display if paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Hook up audio playlist to audio service
            if (playlist != null && audioService != null) {
                // Make sure we're playing what we think we are
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is only adopted when it describes the same list; if
                // it holds another list, neither branch replaces it and the service keeps playing
                // that list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so current index, shuffle order and playback state changed by
                        // either side are seen by both.
                        playlist = servicePlaylist;
                        // Resets the service's start index and turns its autoplay off so binding
                        // alone does not begin playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must show the adopted instance, otherwise row highlights
                            // would follow the discarded local copy.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Copy our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Check for play pending
                if (autoPlayTrack >= 0) {
                    // A specific track wins over a generic autoplay request; both flags are
                    // cleared afterwards so a reconnect does not restart playback.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play from beginning
                    playTrackAt(0);
                    // Example: autoPlayTrack -1 and autoPlayPending true plays index 0, then the
                    // flag is cleared.
                    autoPlayPending = false;
                }
            }

            // Restore shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; the other fields keep their values.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the bound cache service arrives through the same ServiceBinder
            // wrapper as the playback service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file name is set before the load-and-merge call, and the two calls keep
            // that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238112_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops any stored cache state along with the binding.
            pendingCacheState = null;
        }

    };
    //#END SERVICE_CONNECTIONS

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                // Each tick toggles visibility: with blinkVisible false the label is hidden and
                // the flag turns true, so the next tick shows it again; ticks with no label are
                // ignored.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
            }
        }
    );

    // Progress update channel for UI
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Updates the bar and label once per run and reposts itself every 1000 ms, but only
            // while the service reports playing, so the loop ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the bar, but the label falls back to
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar ties the repeat to that view; a stop or pause breaks
                    // the chain because nothing reposts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build the "listening to" text for an item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (details)" where details join artist, album and year with ", " in that
        // order, skipping empty parts; remote items then get their URI appended after a space.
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
                // Examples: artist "A" and year "2001" give "Song (A, 2001)"; album "B" alone
                // gives "Song (B)"; year only gives "Song (2001)"; no details leaves "Song".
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
                // For a remote item, "Song (A)" becomes "Song (A) <uri>"; local items keep just
                // the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the URI stands alone; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, even when the item
        // is null and the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Run a ringtone request once external storage may be written.
     */
    private void applyWithStoragePermission(int request, int trackIndex) {
        // The request and track are recorded first because the permission answer comes back
        // asynchronously, and onRequestPermissionsResult needs the track index then.
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        // This branch runs while write access is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is made only after the user
            // agrees in the dialog; declining or cancelling resets the pending pair to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request number doubles as the permission request
                                // code, so onRequestPermissionsResult can tell ringtone,
                                // notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio238112.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly, again using the request
            // number as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // With permission already held the action runs at once; request numbers map to ringtone
        // types 1 to 1, 2 to 2 and 3 to 4, the same mapping used in onRequestPermissionsResult.
        switch (request) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after running so a later, unrelated permission result cannot reuse this track
        // index.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist; the outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.BelvoBex.Audio238112.PlaylistManager.action.LOAD", null, this,
                Audio238112_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238112_playlist.json");
        // onCreate passes 86400000 ms normally and 0 while the track info dialog is shown or being
        // fetched; onRestart passes 86400000.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Compared by reference, so only the very object returned by TrackInfo2.empty() counts as
        // empty.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune"; with no song title only the item title is used.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            // Builds five lines: online or offline status (online when status is non-zero),
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // from its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
                    Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always reset to empty, so onPrepareDialog hides those
        // sections for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for an item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing the pending fields first tells onSaveInstanceState and the progress dialog's
        // cancel handler that the fetch has finished.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted so the dialog work runs on the handler's main thread even when a background
            // task's callback calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch builds
                    // a fresh one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    // A new track starts at the top; only a restored state reuses an older scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode to the specified mode.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes show the plain shuffle icon in the icon tint; SHUFFLE keeps
        // the current drawable and switches to the accent tint.
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = iconTint;
                    break;
                case SHUFFLE:
                    indicatorColor = accentTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode of the playlist, present it in the player control UI,
     * and store it in the app settings for the next time the app is run.
     *
     * @param shuffleMode
     * @param toastText
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the playlist mode if there is a playlist
        if (playlist != null) {
            // The local playlist is updated first; a fresh shuffle is made only when switching to
            // SHUFFLE, never when turning it off.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the hosted audio service playlist
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            // Update the audio service playlist
            audioPlaylist.shuffleMode = shuffleMode;
            // With no local playlist the service list counts as different; when it already has our
            // order it is not shuffled a second time.
            boolean differentList = (playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && differentList) {
                audioPlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator(shuffleMode);

        // Persist shuffle mode for subsequent runs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getSavedShuffleMode can turn it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the on-screen shuffle button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set the loop mode indicator to the specified mode.
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the icon tint; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the accent tint.
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = iconTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = accentTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the loop mode to the specified mode.
     *
     * @param repeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told first so the track playing now follows the new mode, then the local
        // list keeps the same mode for later hand-over.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Show the current repeat mode
        updateRepeatIndicator(repeatMode);

        // Persist repeat state for next time we start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under "REPEAT_MODE", the key getSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update based on whether service is playing this list
        boolean audioIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time, because both use the same
            // condition with opposite results.
            playButton.setVisibility(audioIsPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(audioIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or with a null or empty name; otherwise the answer is
        // whether the file exists at the path the cache service builds.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String uri) {
        // True for any non-null URI that differs from lastBadHtml, so with lastBadHtml null every
        // non-null URI counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int request, int trackIndex) {
        // Recorded before the dialog so onActivityResult can resume the same request after the
        // system settings screen returns.
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen where the user can let this package modify
                            // system settings; request code 50 is matched in onActivityResult.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.BelvoBex"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Give a newly loaded playlist to the audio service, keeping its current track.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded list to the service, pointing its current index at
        // whatever the service is playing so playback does not jump.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // When the service list is not our current list and not the same list as the new
                // one, the method returns without handing anything over.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays track X at index 3, but the new list has X at 5;
                    // the index check fails, indexOf finds 5, and 5 becomes current; if X is
                    // absent, a URI match is tried, then -1.
                    int trackToPlay = audioPlaylist.getCurrentIndex();
                    // Map the service's current track onto the new list
                    if (trackToPlay == -1 || !newPlaylist.isValidIndex(trackToPlay) || !AudioItem.areSame(
                            newPlaylist.getItem(trackToPlay), audioService.getCurrentItem())) {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            trackToPlay = newPlaylist.indexOf(audioTrack);
                            if (trackToPlay == -1) {
                                trackToPlay = newPlaylist.indexOfUri(audioTrack.uri);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackToPlay)) {
                        newPlaylist.setCurrentIndex(trackToPlay);
                    }
                }
                // Carries the live playback state into the new list so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Reset after every hand-over, as in the other places that give the service a list.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the single reusable toast gets the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Apply the control tint colors; -1 takes them from the toolbar theme.
     */
    private void applyControlColors(int color) {
        // -1 takes the text color of the toolbar theme when that attribute resolves; if it does
        // not, the previous accent tint stays.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentTint = color;
        }
        // Icons default to the accent color and switch to the toolbar theme's icon color when the
        // theme attribute resolves.
        iconTint = accentTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId), accentTint);
        }
        // Transport buttons, title and time labels take the accent tint; the shuffle and repeat
        // indicators take the icon tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentTint);
        }
    }

    /**
     * Start the set ringtone service for a track.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for type 1 a telephony-capable device; the first failure shows its own long toast
        // and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no fixed file, so they cannot become a ringtone,
                    // notification sound or alarm.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the phone ringtone, which needs a telephony device; hasTelephony
                    // returns true when no TelephonyManager is available.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service receives the item, the playlist folder and the type;
                    // its answer comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Set the total playing time
     *
     * @param timeText
     */
    private void setTotalTime(String timeText) {
        // The view is looked up once and cached; if the layout lacks it, the text is silently
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int trackIndex) {
        // Update playlist with currently selected track
        if (playlist != null) {
            // The current index is set before the service gets the list, so it starts on the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing happens unless the adapter has an item at that index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            // Hook up audio playlist to audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start the audio playback service
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // When not bound yet, the same intent is used to bind; the UI refresh then happens in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                // Bind to the player
                bindRequested = true;
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // Update UI
            refreshPlaybackUi();
        }
    }

    /**
     * Set the current playing time
     *
     * @param timeText
     */
    private void setCurrentTime(String timeText) {
        // Looked up once and cached; onStop keeps this reference while dropping the seek bar and
        // title.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventAction() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Ringtone types map to names: 1 to ringtone, 2 to notification sound, 4 to alarm sound;
        // any other value, for example 3, throws IllegalArgumentException with "Invalid type: 3".
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved title stays in step
        // with what should be shown.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Starts a full rebuild of the playlist from the resource arrays; the PLAYLIST_EXPANDED or
        // ERROR broadcast later ends the progress shown here.
        Intent intent = new Intent("com.BelvoBex.Audio238112.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238112_PlaylistManager.class);
        // The expander template carries the folder, current shuffle and repeat modes and the owner
        // class, and is placed with the manager before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238112/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238112_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238112_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238112_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238112_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238112_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238112_playlist.json");
        // Asks the manager to save the expanded list, so the next start can load it instead of
        // expanding again.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist so the
            // existing views are reused.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238112));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // List scroll is restored on every refresh from the position saved in onPause.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hosting = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // list; since && binds tighter than ||, a service paused on our list is left
                // alone. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !hosting) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a track nor a pending request, it returns before clearing
                // autoPlayPending, which is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean hosting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !hosting) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * @return
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, kept apart from the
        // per-activity file that stores the list position.
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The saved value comes first; since getSavedRepeatMode falls back to OFF when no value is
        // stored, the playlist and service fallbacks are only reached when getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // As with repeat mode, a missing saved value already reads as SEQUENTIAL, so the later
        // fallbacks matter only without a preferences object.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Assume sequential
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName =
                    prefs.getString("REPEAT_MODE", defaultMode);

            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName =
                    prefs.getString("PLAYLIST_MODE", defaultMode);

            // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Restore the position in the media list.
     */
    private void restoreListScroll() {
        // Uses the per-activity preferences file that saveListState writes; with no saved value it
        // scrolls to position 0.
        SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list position and playback state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is what is restored later.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // Use beginning
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current track index are written with the list position in
                    // the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Puts the bar and label back at the start, as after a stop.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise it asks whether the service's list is the
        // same list as ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no separate grant is needed, so this returns true; from M on it asks
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available; otherwise false only for
        // PHONE_TYPE_NONE, a device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage can be
        // read and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        boolean pending;
        // Expanding the refresh item's action view shows the progress; without the menu the
        // request is kept for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Menu not created yet, show progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            // Also clears a deferred request so a later menu build does not show progress again.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Two outcomes: when the service plays this list the controls show its track, time and
            // state; otherwise they are disabled and reset to "no track".
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // We might not have a current status message
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    final int totalSize =
                            audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    setTotalTime(totalSize != -1 ? TimeFormatter.format(totalSize) : "0:00");
                    // Starts the once-per-second progress loop; the loop ends itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; only user drags seek, and only when
                // this list is the one playing, while the label follows the thumb regardless.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        });
                // Called last so the buttons match the service state read after all other updates.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeLabel();

            // Redraws rows so no row still looks like the playing one.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is placed with the manager before the SAVE action starts; completion comes
        // back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.BelvoBex.Audio238112.PlaylistManager.action.SAVE", null, this,
                Audio238112_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238112_playlist.json");
        Audio238112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        // Reads modes through the same lookups as the menus, so indicators, menus and saved
        // preferences agree.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showTimeLabel() {
        // Stops blinking and makes the label steady; skipped when the blinker or the label view is
        // missing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids tell onContextItemSelected which action was chosen: 6 track info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share; each item id carries the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item, whose title becomes the menu
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature switch and a telephony-capable device,
            // matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title is set on the toolbar in onCreate.
        return getString(R.string.Audio238112_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the manage-write-settings screen; when the grant is now held and
            // a request was recorded, the flow continues at the storage permission step, otherwise
            // the pending pair is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receive broadcast from Audio playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts from the playback service, updating controls, title and list rows;
         * every broadcast is ignored while the service is playing some other list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only care about the playlist the service is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing: show the new track's text, switch to the pause button, stop
                        // blinking and reset the time to the start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped: reset time and buttons; a title other than no_track is blanked,
                        // so no_track itself stays.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: a full refresh picks up duration and restarts the progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        // Paused: the time label starts blinking until play or stop calls
                        // showTimeLabel.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text is blanked instead when
                // the service is stopped and the title shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED makes no change here; only an ERROR broadcast updates the title, and
            // only when it carries a message.
            if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action)) {
                // We might have gotten an error message
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Receive broadcast from cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receive broadcast from Set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if (("com.BelvoBex.SetRingtoneService.ERROR".equals(action))) {

            }
        }

    }

    /**
     * Receive broadcast from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and turns false when there is no service, or when the service holds a
            // list that differs from our previous one; a service with no list counts as hosting
            // ours.
            boolean hostingServicePlaylist = true;
            if ("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing our playlist?
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    hostingServicePlaylist = false;
                }
                // Modes are read before the list is replaced, so the new list keeps the modes the
                // user chose, preferring saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio238112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the current shuffle/repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is pointed at the new list first, then the screen is refreshed
                    // with it.
                    adoptPlaylist(playlist);

                    // Refresh display
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // hostingServicePlaylist can only stay true with a non-null service, so
                    // audioService is safe to call here.
                    if (hostingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls because the service may now play this same list.
                    refreshPlaybackUi();

                    // Start blinking the time display if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Have no saved playlist
                expandPlaylist();
            } else if ("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved playlist
            } else if ("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hosting check as for a loaded list, made before the expanded list replaces
                // ours.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    hostingServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio238112_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Keep the current shuffle/repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // Refresh display
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (hostingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Remove loading progress if on
                hideRefreshItem();
            } else if ("com.BelvoBex.Audio238112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Only an expansion error ends the refresh progress; other error statuses
                        // leave the UI as it is.
                        case ERROR_EXPANDING:
                            // Needed to expand so remove progress if on
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle clicks on media player buttons.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands our list to the service and starts at its current index, or 0 with no
                // list, so pressing play always plays what this screen shows.
                if (audioService != null) {
                    // Hook up audio playlist to audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whichever list it is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous goes through the service when it plays this list; otherwise only the
                // local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // Walk the playlist locally
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, advancing the local list as a manual step when the
                // service is not playing it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Walk the playlist locally
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode updates both lists, the
                // indicator, preferences and the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle off -> one track -> all tracks -> off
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

    /**
     * Handle selected context menu item.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids hold the track index set when the menu was built; -1 marks items that are not
        // track entries and go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId) {
            // Ringtone, notification and alarm share one flow: the write settings grant is checked
            // first, then storage permission, using request numbers 1, 2 and 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String nowPlayingText = buildNowPlayingText(playlistItem);
                            // The share text uses the item's listening_to line, falling back to a
                            // line built from the label when that text is empty.
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColor))
                                    : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate; a
                        // PendingIntent with the same request code and an equal intent would be
                        // reused instead.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToSend = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (playlistToSend != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", playlistToSend.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio238112_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio238112_PlaylistManager.createLoadIntent(this,
                                "Audio238112_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started through a DOWNLOAD action intent with the same URI and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only: live streams and items that are not cacheable are skipped
                    // without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group ids play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                logEvent = true;
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset progress
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    // Resetting progress on the current track also seeks the service to 0; on any
                    // other track only the cache's stored size is set to 0; the rows are redrawn
                    // when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    // Deletion goes to the bound cache service directly, or else through a DELETE
                    // action intent.
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent removeIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventAction();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Create activity.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: broadcast manager, toolbar title, inflate controls, wire buttons, list
        // setup, restore saved state, read autoplay, choose the playlist source, volume stream,
        // ad, rotation and colors.
        super.onCreate(savedInstanceState);

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238112_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub so no empty control area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every player button routes its clicks to onClick, which tells them apart by view id.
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
        // The layout is expected to contain the RecyclerView; later calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 default is replaced, so an accent already chosen is kept.
        if (accentColor == -1) {
            accentColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo;
        // Keys mirror those written in onSaveInstanceState; a saved pending item means a track
        // info fetch must resume, which also sets gettingTrackInfo.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // A restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so only an explicit track request can start playback.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from it and a
        // static list is built here; otherwise no new load starts here.
        if (!Audio238112_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238112_track_types,
                    R.array.Audio238112_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist up to a day old
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238112/playlist_3";
                Playlist.PlaylistExpander client = expander.fromResources(this, R.array.Audio238112_track_files,
                        R.array.Audio238112_track_titles, R.array.Audio238112_track_descriptions,
                        R.array.Audio238112_track_types);
                client.source = Playlist.PlaylistSource.AUTOMATIC;
                client.shuffleMode = getShuffleMode();
                client.repeatMode = getRepeatMode();
                client.ownerClassName = getClass().getName();
                playlist = client.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On first creation the expandable flags are computed; after re-creation the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238112_track_types,
                        R.array.Audio238112_track_files);
            }
            // An expansion already running shows progress at once.
            if (Audio238112_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyControlColors(-1);
    }

    /**
     * Create dialog using builder
     *
     * @param id
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill it, and closing it either way clears showingTrackInfo.
            case 2: // track info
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
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // getting track info
                // Dialog 3 is the indeterminate "getting track info" wait shown while a task
                // fetches metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the task with interruption, forgets the item
                                // and removes the dialog so the next fetch creates a new one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Create options menu.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu from XML.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the bar with the share icon;
        // otherwise it is removed.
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

        // The refresh item is kept only for expandable lists, and a deferred progress request is
        // honoured now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout when the delayed ad callback fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // Cancel task
        if (pendingTask != null) {
            // A running metadata task is cancelled with interruption so its callback does not
            // touch a destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Dropping the service reference makes later checks treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle options menu selection.
     *
     * @param item
     * @return true if selection handled, false if not handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save list position
                saveListState();

                // Refresh playlist
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat menu items count as handled only when a playlist exists; otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                {
                    String streamString = "";

                    // With a track in the service, shares its now-playing text plus the URI of a
                    // remote item; otherwise the local list's current item; with neither, the
                    // label line.
                    if (audioService != null && audioService.hasTrack()) {
                        // Add now playing text
                        String nowPlayingText = audioService.getNowPlayingText();
                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                                !nowPlayingText.equals(getString(R.string.no_track))) {
                            streamString = getString(R.string.listening_to, nowPlayingText);
                        }
                        // Add the link of the current item
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            // Example: now-playing "Song" with a remote item gives the
                            // listening_to line for "Song", a space, then the URI.
                            if (streamString.length() > 0) {
                                streamString += " ";
                            }
                            streamString += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        streamString = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    String shareText = streamString.length() == 0
                            ? getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColor))
                            : streamString;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);

                    handled = true;
                    break;
                }

            // The shuffle menu choices change the mode but report unhandled, so the superclass
            // also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Send stop intent
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is asked only when the switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Pause activity while a different activity comes to the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save list position
        saveListState();
        // Cleared because the activity is not being kept across a configuration change at this
        // point.
        retainingInstance = false;
    }

    /**
     * Prepare dialogs.
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a dialog is shown: dialog 2 is filled from the trackInfo fields, dialog 3
        // starts the fetch.
        if (id == 2) {
            // Fill in the track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Check artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text show only when its string is non-empty
                // and are hidden otherwise; artist, album and year are empty unless restored that
                // way.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Check album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Check year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Check shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Check description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to previous position
                        final ScrollView scrollView =
                                (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text;
                            // scrolling earlier would have no content height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried only when its URI differs from lastBadHtml; otherwise
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask2.Listener metadataListener = new Audio238112$16(this, item);
                        final StreamInfoTask2 metadataTask = new StreamInfoTask2(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-live items pick a task by source: assets are read through a file descriptor,
                // anything else through its URI.
                pendingItem = item;

                final TrackInfoCallback metadataListener = new Audio238112$17(this, item);

                if (item.isAsset()) {
                    AssetInfoTask metadataTask =
                            new AssetInfoTask(metadataListener);
                    pendingTask = metadataTask;
                    try {
                        String filePath = item.uri;
                        // Example: folder "Audio238112/playlist_3" and URI "a.mp3" give
                        // "Audio238112/playlist_3/a.mp3"; an empty or null folder uses the URI
                        // alone.
                        final String folderBase = playlist != null ? playlist.folder : "Audio238112/playlist_3";
                        String assetPath = folderBase != null && !"".equals(folderBase)
                                ? folderBase + "/" + filePath : filePath;
                        AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                        metadataTask.execute(assetFd);
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and empty
                        // info is shown through the handler.
                        e.printStackTrace();

                        // Clear results
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TrackInfo2 trackInfo = TrackInfo2.empty();
                                    if (trackInfo != null) {
                                        showTrackInfo(item, trackInfo);
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(metadataListener);
                pendingTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // Pending item not there
            if (handler != null) {
                // With no pending item, for example after state loss, a runnable is posted to the
                // handler instead of starting a fetch.
                handler.post(new Audio238112$19(this));
            }
        }
    }

    /**
     * Prepare options menu.
     *
     * @param menu
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check shuffle state
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // The shuffle submenu checks off or on to match the current mode.
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check repeat state
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off item and switches to single or all, so unknown modes show off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the request numbers; a grant sets the ringtone type 1, 2
        // or 4 for the stored track, other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted
                // and is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is reset after every answer, granted or not.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: a list that was expanded is expanded again, a saved one
        // reloaded if at most 86400000 ms old, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238112_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that the framework is keeping an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is running; onCreate treats its presence as a fetch to resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog just before saving, otherwise the stored
        // value would lag behind the user's scrolling.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from audio service
        if (audioReceiver == null) {
            // Registered only through the local broadcast manager, so only broadcasts sent in this
            // process arrive; the null checks stop a second registration.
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

        // Register for broadcasts from set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service has not connected yet, so the controls show the idle state
        // until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Stop activity that is no longer visible to the user
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if expandable
        if (playlistExpandable && !Audio238112_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared with the unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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

        // Views are dropped so the next start looks them up again, and any progress or blinking is
        // stopped while hidden.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        showTimeLabel();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color in the swatch, so the controls keep their current
        // background; the text color always goes to applyControlColors, where -1 falls back to the
        // theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set content view.
     */
    @Override
    protected void setContentView() {
        // The layout must contain the stub, buttons, RecyclerView, time labels and ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Syncs the cache state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from a background thread.
         */
        Audio238112 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Two passes, chosen by whether the playback service is bound: both reconcile cached
            // flags with files on disk, and only the first also marks the playing track's state.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and changed
            // stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean verifyFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Does the current playlist match the one being played?
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                            (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listItems = activity.playlist.size();
                    changed = false;
                    // The cancel check on each item lets onStop's cancel end the loop early.
                    for (int listTrack = 0; listTrack < listItems && !isCancelled(); listTrack++) {
                        final AudioItem item = activity.playlist.getItem(listTrack);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared unless file checking is on and the
                                    // file exists, so with checking off every cached flag is
                                    // cleared.
                                    if (!(verifyFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and only
                                // when cacheable and not live.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playing || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the playback state of the current track
                            if (playing && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int listItems = activity.playlist.size();
                    changed = false;
                    for (int listTrack = 0; listTrack < listItems && !isCancelled(); listTrack++) {
                        final AudioItem item = activity.playlist.getItem(listTrack);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Without a playback service, a confirmed cached file is left
                                // alone and an unconfirmed flag is cleared.
                                if (cacheItem.cached) {
                                    if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else {
                                    // Only DOWNLOADED items need a fix here; all other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Update adapter with cache state
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
