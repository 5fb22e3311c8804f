/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and mirrors the state of a
 * bound playback service into a seek bar, time labels, a title line and play/pause buttons.
 * onStart binds the playback and cache services and registers three local broadcast receivers, and
 * onStop undoes all of it, so service references are only meaningful between those two calls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * a separate playlist-manager service whose broadcasts hand the finished playlist back through
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the local playlist and the service's playlist. Per-track context menu actions set
 * ringtones after a chain of write-settings and storage permission steps, control caching, or
 * fetch track info shown through dialogs 3 (progress) and 2 (details).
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
 * The activity is also the click listener for its control buttons and both the item-click and
 * context-menu listener for the playlist adapter, which is why refreshPlaylistView passes this
 * activity three times when it creates the adapter.
 */
public class Audio237023 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean BuildConfig_DEBUG = true;
    /**
     * Shared by all instances of the activity; isParentReachable is where it is consulted.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate replaces it with LabelFormatter.getDefaultLabelId, and
     * the value is later passed to LabelFormatter.getLabel to build fallback share text when no
     * track title is available.
     */
    int defaultColor = -1;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across permission dialogs,
     * the write-settings screen and permission results. Request codes 1, 2 and 3 stand for
     * ringtone, notification and alarm; -1 in both fields means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent so it survives in
     * the saved instance state and can be compared against the no_track string before the title is
     * overwritten.
     */
    private String statusText;
    private Toast toast = null;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Primary tint for play/pause, prev/next, title and time labels; applyTheme replaces the
     * initial value from the toolbar theme in onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    /**
     * Accent tint for the shuffle and repeat indicators in their inactive state; applyTheme
     * derives it from primaryColor through ThemeUtils.getIconColor.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; serviceBinding marks
     * that a bind was already requested so onStart and playTrackAt do not bind a second time while
     * the connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareOptionEnabled separately controls the share item in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True while the track info dialog (id 2) should be shown; it is saved across recreation and,
     * at startup, makes onCreate ask for the playlist with a zero age limit instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not queried again: hasNewHtml returns false for it
     * and onPrepareDialog shows empty info instead of starting a fetch.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader infoTask;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the playback service are
     * available; both refreshPlaylistView and the service connection clear it after acting.
     */
    private boolean autoStartPending;
    /**
     * Created on the thread that constructs the activity, so runnables posted here, such as the
     * dialog updates in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean configurationChanging;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it has captured the item.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * comes from resource arrays that can be expanded.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, either in the service connection callback or in refreshPlaylistView, whichever runs
     * with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Receives the playback service. On connect it refreshes the UI, resumes blinking if our
     * playlist is paused, reconciles the activity's playlist with the service's, then runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            // The binder only exposes the service through serviceRef, so the result is checked for
            // null below before it is used.
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            // Runs before playlist reconciliation so the seek bar and title reflect the service's
            // current state as soon as the connection exists.
            refreshPlaybackUi();
            // A paused track on our own playlist starts the blinking time label, matching what
            // AudioServiceReceiver does when it receives a Paused state change.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (trackBlinker != null) {
                    trackBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours without auto-play, so
                // connecting never starts playback by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // service doesn't have one yet; assign ours to it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // keep the service version
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play is handled here, after reconciliation, because playTrackAt
                // only starts playback once audioService is set. An explicit track index wins over
                // the generic start at track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences now that the service is
            // available as a fallback source for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Receives the cache service; on connect it points the cache at its working file and starts
     * loading and merging this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio237023_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect also drops infoTask along with the bound flag.
            infoTask = null;
        }
    };
    /**
     * Each tick toggles the current-time label, producing the paused blink; stopTrackBlink stops
     * it and makes the label visible again.
     */
    private BlinkTimer trackBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so after a pause or stop it ends by itself after at most one more run.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; that value goes to
                    // setProgress, which a SeekBar clamps to its minimum, and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title followed by any non-empty artist, album and year in
     * parentheses joined by ", ", then a space and the URI for remote items, all wrapped in the
     * listening_to string. Example: title Song, no artist, album Live, year 1999 gives "Song
     * (Live, 1999)". With an empty title only the URI is used, and a null item yields an empty
     * inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The nested branches only ever emit a separator between two present parts, so no
                // leading or trailing comma appears; for instance artist A with only year 2001
                // gives "(A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their URI so a shared message points at the stream; for
                // a local item the text ends at the closing parenthesis or the bare title.
                if (item.isRemote()) {
                    if ((title.length() > 0)) {
                        title += ' ';
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * First step of setting a ringtone once writing system settings is allowed. It records the
     * request, then either acts at once when storage permission is already granted, shows a
     * rationale dialog first, or asks the system directly; the answer reaches
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermissionThenSet(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's positive button passes the permissionRequestCode field
                // rather than the parameter; both hold the same value at this point.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio237023.this, new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button value abandon the
                                    // request, so a later permission result cannot replay an old
                                    // track index.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (permissionRequestCode) {
                case 1:
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                    break;

                case 2:
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                    break;

                case 3:
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the age limit. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; onCreate passes 0 or 86,400,000 (one day), and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.BelvoBex.Audio237023.PlaylistManager.action.LOAD",
                null, this, Audio237023_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237023_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the result of a track info lookup; the UI work is posted to the handler so
     * callers from other threads never touch views directly. It clears the running task, removes
     * the progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // The comparison with TrackInfo2.empty() is by identity, so only the shared
                    // empty instance or null counts as having no stream details.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song title; otherwise it stays the item title
                        // alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // The stream summary is five lines: online/offline from status (non-zero
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every lookup that ends in this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the accent tint, SHUFFLE keeps the current icon
     * in the primary tint to mark it active, and any other value falls back to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, redraws the
     * indicator, persists the mode and optionally toasts msg. Menu selections pass null so no
     * toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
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
            // When the service already shares our Playlist object it was reshuffled just above and
            // hasSameOrder is true, so the second shuffle is skipped and the order seen by both
            // sides stays identical.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // reads it back, for example from onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint; the final setColorFilter decides the
     * visible colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service first, then to the local playlist, then to the indicator and
     * the REPEAT_MODE preference; msg is toasted only when non-empty.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, so every caller switches on the button value it
     * receives; dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing only counts when the service is playing this
     * activity's playlist, so another playlist playing in the background still shows the play
     * button here. The buttons are looked up lazily because they live in the inflated controls
     * stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
     * True only when the cache service is bound, the name is non-empty and the file at the cache's
     * path for it exists on disk.
     */
    private boolean isFileCached(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * A null URI is never treated as new; any other value is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        boolean flag = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            flag = true;
        }
        return flag;
    }

    /**
     * Second permission path for Android 6 and later: opens the system write-settings screen for
     * this package with request code 50. onActivityResult then continues with the storage step
     * using the recorded type and index, or clears them when the permission is still missing.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service holds a different
     * playlist that is neither our current object nor the same playlist, it returns without
     * changes so another playlist keeps playing; otherwise it carries the current track over,
     * copies the playback state and installs the new playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Index carrying is only needed when the service's playlist is a separate object;
                // when it is our current object the new playlist replaces it directly.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int current = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it is valid in the new list and points
                    // at the same item the service is playing. Otherwise the item is searched by
                    // identity, then by URI. Example: the service is on index 3 playing track X,
                    // and in the new list X sits at 5, so index 3 fails the check and indexOf
                    // yields 5.
                    if ((current == -1) || !newPlaylist.isValidIndex(current) || !AudioItem.areSame(newPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index still -1 after the search is not applied, leaving the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting startIndex each time a playlist is assigned matches what every other
            // assignment to the service in this activity does.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no swatch colour is known, so the primary colour is taken from the
     * toolbar theme's text colour; any other value is used directly. The accent is then derived
     * from the primary colour through the same theme, and both tints are applied to every control
     * that exists.
     */
    private void applyTheme(int colorFromSwatch) {
        if (colorFromSwatch == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = colorFromSwatch;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        ImageView buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Validates and starts SetRingtoneService for the item at index with the given type (1
     * ringtone, 2 notification, 4 alarm). Missing external storage, a live stream, a missing item
     * or playlist each produce a long toast instead; devices without a phone radio cannot set type
     * 1.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        AudioItem item = null;
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if ((hasPhoneService() == false) && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
     * Plays the track at index: marks it current, looks the item up through the adapter, gives the
     * service this playlist without auto-play and sends a play intent with the track index.
     * Without an adapter item or a bound service only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi look the view up again and treat the
            // title as unset, so it writes the new now-playing text.
            titleView = null;
            // If the service was never bound, binding here delivers onServiceConnected, which
            // refreshes the UI; otherwise the UI is refreshed directly.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display labels and throws IllegalArgumentException
     * for anything else; every call in this activity passes one of those three values.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeId = 0;
        switch (type) {
            case 1:
                typeId = R.string.ringtone;
                break;

            case 2:
                typeId = R.string.notification_sound;
                break;

            case 4:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        Integer.toString(type));
        }
        return getString(typeId);
    }

    /**
     * statusText is updated before the view lookup, so the title survives in the saved state even
     * while the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types, and to save it afterwards. The empty expander is installed as
     * the manager's current playlist first so it carries this activity's folder, modes and owner
     * name. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237023.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio237023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237023/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The owner class name serves as the playlist id, so playlists built here and in onCreate
        // compare as the same playlist.
        expander.ownerClassName = getClass().getName();   // use class name as playlist id
        Audio237023_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237023_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237023_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237023_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237023_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237023_playlist.json"); // so we can save
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist
     * afterwards, then restores the saved scroll position. It then handles pending auto-play, but
     * only when the service is stopped or is paused on another playlist, so it never interrupts
     * something already playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio237023.this, Audio237023.this, Audio237023.this, playlist, R.layout.audio_list_row_audio237023));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so it cannot
                // fire later in an unexpected place.
                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                return;
            } else {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Playback modes live in this named preferences file, separate from the activity-private
     * preferences that hold the list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode supplies OFF as the stored default whenever preferences are available,
     * so the playlist and service fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored text that is not a
            // ShuffleMode name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex written by saveListState, or to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, plus the playlist's playback state and current
     * track, in the activity-private preferences. A result of -1 (no row fully visible, as with an
     * empty list) is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        // store current track index here
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central check used throughout: true only when the service's playlist is the same
     * playlist as the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writing system settings needs an explicit grant on Android 6 (API 23) and later; older
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only a reported phone type of NONE
     * means no voice radio, which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet it only sets progressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItem progressItem = refreshMenuItem;
            MenuItemCompat.expandActionView(progressItem);
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even when the item is missing, so a pending animation does not
     * start after the work has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem progressItem = refreshMenuItem;
            MenuItemCompat.collapseActionView(progressItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-syncs the playback UI with the service. When our playlist is playing it enables seeking,
     * sets the duration and position, fills the title only if none is shown, and starts the
     * once-a-second updater; otherwise it resets everything to the idle no-track state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // An existing title is kept unless it is missing or still shows no_track, so an
                // error message or stream text set by the receiver is not overwritten.
                if ((titleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                trackPosition = audioService.getDuration();
                String duration = "0:00";
                if (trackPosition != -1) {
                    duration = TimeFormatter.format(trackPosition);
                }
                setTotalTimeText(duration);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener only seeks for user drags and only while our playlist is playing; the
            // time label still follows the drag so the target is visible.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekbar) {
                }

                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                    if (fromuser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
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
            stopTrackBlink();
            // The list is redrawn so rows stop showing a playing marker for a playlist that is no
            // longer active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist object to the manager through its static setter, then asks it to
     * write the JSON file; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237023.PlaylistManager.action.SAVE",
                null, this, Audio237023_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237023_playlist.json");
        Audio237023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found, since restoring visibility needs
     * the view.
     */
    private void stopTrackBlink() {
        if ((trackBlinker != null) && (currentTimeView != null)) {
            trackBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a RecyclerView reporting no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and its item id carries the track index, which
     * onContextItemSelected reads back. Invalid indexes produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the item exists; without an item the menu still
                // gets the generic header and the remaining entries.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237023_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending it
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play installs this playlist in the service and plays its
     * current track (0 without a playlist); pause and stop go straight to the service. Next and
     * previous go to the service only when it plays our playlist, and otherwise just move the
     * local playlist's current track and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, each step with a toast.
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

    /**
     * Dispatches context-menu actions by group id, with the item id as the track index; -1 means
     * the item is not one of this activity's track entries and goes to the superclass. Handled
     * groups return true even when they bail out early, so the event is not passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                // share
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            // Falls back to a generic listening_to message built from the default
                            // label when the built text is empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, defaultColor));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Each ringtone action first needs write-settings access: with it the storage step
            // runs now, without it the settings screen is opened and onActivityResult resumes the
            // chain.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Showing dialog 3 calls onPrepareDialog, which starts the lookup for
                        // trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) only act when the index is the current track of the
            // playlist the service is playing, so they cannot disturb a different playlist.
            case 16:
                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: for the current track of our playing playlist it seeks to the start and
            // resets the cached size; for any other track it only resets the cached size, which
            // needs the cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean updated = false;
                    if (isCurrentPlaylist) {
                        // rewind, clear start flags and seek to start
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        String audioItemUri = playlist.getItemUri(index);
                        audioCacheService.setItemSize(audioItemUri, 0);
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
            // Play-after-caching: builds a PendingIntent that plays this track once the cache
            // download finishes, and passes it to the cache service or to a DOWNLOAD intent when
            // the service is not bound. Live streams and items that are not cacheable are skipped.
            case 11: {
                // play after caching
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                if ((audioItem.isCacheable() == false) || audioItem.type.isLiveStream()) {
                    /* can't cache this type of file */ return true;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator, so intents for
                // different tracks or repeated requests are not merged into one PendingIntent by
                // the system.
                final int autoplayRequest = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String title = audioItem.title;
                // start audio player when cache downloaded
                final Intent autoplay = new Intent("com.BelvoBex.audio.action.PLAY",
                        null, this, AudioService.class);
                autoplay.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                autoplay.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    autoplay.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                autoplay.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio237023_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    autoplay.putExtra("com.BelvoBex.extra.TITLE", title);
                }
                // request reload playlist when done
                final Intent loadPlaylistIntent = Audio237023_PlaylistManager.createLoadIntent(this,
                        "Audio237023_playlist.json");
                // The nested PendingIntent lets whoever fires the play intent also ask the
                // playlist manager to reload this activity's saved playlist.
                autoplay.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        IdGenerator.next(), loadPlaylistIntent, 0));
                final PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequest, autoplay, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if ((audioCacheService != null)) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent download = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                    download.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(download);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Queues a download without auto-play, directly through the bound cache service or
            // through a DOWNLOAD intent otherwise.
            case 12: {
                // cache
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                if ((audioItem.isCacheable() == false) || audioItem.type.isLiveStream()) {
                    /* can't cache this type of file */ return true;
                }
                if (audioCacheService == null) {
                    Intent download = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.BelvoBex.extra.AUTOPLAY", false);

                    startService(download);
                } else {
                    audioCacheService.download(audioItem.uri);
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            case 13: {
                // cancel download
                if ((playlist == null) || (audioCacheService == null)) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Removes the item from the cache, through the bound service or through a DELETE
            // intent when it is not bound.
            case 19: {
                // remove from cache
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                if (audioCacheService == null) {
                    Intent delete = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                    startService(delete);
                } else {
                    audioCacheService.deleteFromCache(audioItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the player controls, wires the buttons, prepares the list,
     * restores dialog and title state from the bundle, and reads the auto-play track from the
     * launching intent. It then either requests the saved playlist from the manager, builds the
     * playlist directly from resources, or, when the manager is already loading, waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237023_activity_title);
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own root id in place.
            int playerId = -1;
            playerControls.setInflatedId(playerId);
            View playerInflatedView = playerControls.inflate();
            if (playerInflatedView == null) {
                playerControls.setVisibility(View.GONE);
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
        if (defaultColor == -1) {
            defaultColor = LabelFormatter.getDefaultLabelId(this);
        }
        boolean hasGettingTrackInfo = false;
        // A non-null bundle means recreation, so the track info fields and refresh flags come back
        // before the playlist is requested below.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            hasGettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        if (Audio237023_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio237023_track_types, R.array.Audio237023_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When the info dialog or a pending info lookup must be restored, the playlist is
                // requested with an age limit of 0 instead of one day (86,400,000 ms).
                boolean keepOldCopy = (showingTrackInfo
                        || hasGettingTrackInfo);
                long msAge = (keepOldCopy ? 0L : (1000L * 60 * 60 * 24));
                loadPlaylist(msAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays with the saved modes and shown at once, so no manager broadcast is
                // awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237023/playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio237023_track_files, R.array.Audio237023_track_titles,
                        R.array.Audio237023_track_descriptions, R.array.Audio237023_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();   // use class name as playlist id
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already busy only the refresh flags are derived, and that only
            // on a fresh start because a recreated activity restored them from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237023_track_types, R.array.Audio237023_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237023_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }
        // Runs after the controls exist so the tints reach them; -1 means the colour is taken from
        // the toolbar theme.
        applyTheme(-1); // retrieve from resources
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup; dialog 2
     * is the info dialog built on an inflated view kept in trackInfoView so onPrepareDialog can
     * fill it. OK and cancel both clear showingTrackInfo so the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog =
                        dialogBuilder
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when sharing is on, and
        // removed entirely otherwise.
        if (shareOptionEnabled) {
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
        // The refresh item is captured for the animation helpers; a request recorded before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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

    /**
     * A running info lookup is cancelled so it cannot post results to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave selected false, so they are also passed to the superclass; repeat
     * choices only count when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selected = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            selected = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text plus the remote URI when the
            // service has a track, then the playlist's current item, then a generic listening_to
            // message with the default label.
            String title = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item2 = playlist.getCurrentItem();
                title = buildNowPlayingText(item2);
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(share);
            selected = true;
        } else if (id == R.id.goto_current_track) {
            // This action always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            selected = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            selected = true;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position, playback state and current track whenever the
        // activity leaves the foreground.
        saveListState();
        configurationChanging = false;
    }

    /**
     * For dialog 2 it fills the title and shows each of artist, album, year, stream details and
     * description only when non-empty, hiding heading, divider and text together otherwise. For
     * dialog 3 it starts the lookup for trackInfoItem and keeps the task so cancel and onDestroy
     * can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog lays out the new
                                // text; an immediate scrollTo could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (id == 3) {
            final AudioItem uriItem = trackInfoItem;
            if (uriItem != null) {
                // Live streams use StreamInfoTask2 unless the URI equals lastBadHtml, in which
                // case empty info is shown at once.
                if (uriItem.type.isLiveStream()) {
                    String httpUrl = uriItem.uri;
                    if (hasNewHtml(httpUrl)) {
                        trackInfoItem = uriItem;
                        StreamInfoTask2.Listener listener = new Audio237023TrackInfoDownloadListener(this, uriItem);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{uriItem.uri});
                    } else {
                        showTrackInfo(uriItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = uriItem;
                    TrackInfoCallback listener = new ShowTrackInfoCallback(this, uriItem);
                    if (uriItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = uriItem.uri;
                            // Asset paths are resolved against the playlist folder, for example
                            // folder Audio237023/playlist_20 and uri track1.mp3 open
                            // Audio237023/playlist_20/track1.mp3; an empty folder leaves the uri
                            // as is.
                            String folder = (playlist != null) ? playlist.folder : "Audio237023/playlist_20";
                            if ((folder != null) && !("".equals(folder))) {
                                fromUri = folder + "/" + fromUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)}); // load AssetFileDescriptor of uri
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio237023ShowTrackInfoRunnable(this, uriItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{uriItem.uri});
                    }
                }
            } else if (handler != null) {
                // No item to look up is reported through the error runnable on the handler.
                handler.post(new Audio237023TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown; any unexpected repeat mode is shown as OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu = null;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                } else {
                    checkId = R.id.shuffle_mode_on;
                }
                MenuItem check = submenu.findItem(checkId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId;
                switch (mode) {
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = submenu.findItem(checkId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the pending track when
     * storage permission was granted. The pending request is cleared afterwards whatever the
     * outcome, even for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning to the activity it checks the manager's stored status: an EXPANDED playlist
     * is expanded again, a SAVED one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio237023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation so state that depends on it can tell a configuration change from a
        // real stop; onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state so the dialog and any pending lookup can be rebuilt in onCreate;
     * the scroll offset is read from the live view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services if not already bound, registers the three local
     * receivers, then refreshes the playback UI. Receivers are null after onStop, so each start
     * registers them again exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && (!serviceBinding)) {
            serviceBinding = true;
            // The START action with player type 0 is sent through the bind; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the playback service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.BelvoBex.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.BelvoBex.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.BelvoBex.Audio237023.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds both services, unregisters all receivers, and drops cached view references so they
     * are found again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio237023_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTrackBlink();
    }

    /**
     * A swatch of -1 means no toolbar colour was found, so the control bar keeps its background;
     * the text colour is always reapplied through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback service broadcasts, but only while the service plays this activity's
     * playlist. State changes update buttons, blink and title; position changes move the seek bar;
     * text changes update the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // do nothing if another playlist is playing
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown as soon as preparation starts, before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (trackBlinker != null) {
                            trackBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        // On stop the title is blanked unless it already shows no_track, so the
                        // last track does not stay on screen.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws rows so the per-track state markers follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is loaded, shown as no_track; text arriving while
                // stopped blanks the title unless it already shows no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelvoBex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and, when the playback
     * service is known, with what is playing. It reports whether anything changed so onPostExecute
     * can redraw the list, and it stops early between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
        Audio237023 activity;

        @Override
        protected void onCancelled() {
        }

        protected Boolean doInBackground(String... uri) {
            boolean changed = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return Boolean.valueOf(changed);
            }
            boolean enableCaching = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // For another playlist the empty item is used, so no row matches the current item
                // and every row in a playing or streaming state is marked stopped.
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean tracksCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A cached record whose file is missing, or any cached record while
                            // caching is disabled, loses its cached flag.
                            if (cacheItem.cached) {
                                // check if file exists if enableCaching
                                boolean exists = (enableCaching && activity.isFileCached(cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check if file exists if enableCaching
                                boolean exists = (enableCaching && activity.isFileCached(cacheItem.fileName));
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued items start downloading, except live
                            // streams and items that cannot be cached.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrentPlaylist || !tracksCurrentItem) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's row always reflects the service: streaming or
                        // playing while it plays, paused while it is paused.
                        if (isCurrentPlaylist && tracksCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // without the service only the cached files can be checked
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // check if file exists if enableCaching
                                boolean exists = (enableCaching && activity.isFileCached(cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if file exists if enableCaching
                                    boolean exists = (enableCaching && activity.isFileCached(cacheItem.fileName));
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    /**
     * Handles playlist-manager results. A loaded or expanded playlist replaces the current one
     * with the saved modes applied, is pushed to the service and shown; a missing saved playlist
     * triggers an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            Playlist newPlaylist = null;
            String action = intent.getAction();
            if ("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new playlist is decided before playlist is
                // replaced, because it compares the service's playlist with the old one.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(
                        playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                if ((newPlaylist = Audio237023_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again so the stored copy carries the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (trackBlinker != null) {
                            trackBlinker.start();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(
                        playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                if ((newPlaylist = Audio237023_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.BelvoBex.Audio237023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelvoBex.Audio237023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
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
}
