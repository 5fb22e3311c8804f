/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it action intents. Playback state comes
 * back as local broadcasts to AudioServiceReceiver, which updates the seek bar, time labels, title
 * and play/pause buttons. PlaylistManagerReceiver takes playlists loaded or expanded by
 * Audio237027_PlaylistManager and merges them into the service. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both the screen's playlist and the service's. Services are
 * bound and receivers registered in onStart, then unbound and unregistered in onStop; context-menu
 * actions route to ringtone setting, sharing, track info dialogs and the cache service.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio237027 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and set to null only in onDestroy; every use
     * re-checks for null because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state, set by cacheConnection; cacheBound also tells onStart whether another
     * bind is needed and onStop whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and applied
     * again by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog; onPrepareDialog hides a section's heading,
     * line and text when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up; it is saved across
     * restarts so onCreate can treat the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask metadataTask;

    // Used to detect changes in track metadata code; see hasNewHtml method.
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager; decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set when playback of track 0 should start once both the playlist and the service are ready;
     * refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; progressRunning records a
     * refresh-progress request made before then so the menu can show it on creation, and
     * refreshNeeded decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; cleared by the dialog's OK and
     * cancel listeners and saved across restarts.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to LabelFormatter when the share text needs a fallback label.
     */
    int themeIndex = -1;
    /**
     * Pending ringtone request: requestCode 1, 2 or 3 selects ringtone, notification or alarm, and
     * requestType carries the playlist row index; both are -1 when nothing is pending.
     */
    private int requestCode = -1;
    private int requestType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    // Colors
    private int accentColor = -536870913;
    private int controlTint = -536870913;

    /**
     * bindRequested keeps onStart and playTrack from binding again while a bind is already under
     * way; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu and toolbar actions; a false value keeps the entry out of the
     * menu and makes its handler do nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean titleVisible = false;

    /**
     * Handler on the thread that constructs the activity, used to move track info results and
     * failure callbacks onto it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index requested through the intent's AutoPlayTrack extra; -1 means none, and it takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is taken out of the binder's reference; cacheConnection uses the same
            // binder type for the cache service.
            ServiceBinder s = (ServiceBinder) binder;
            audioService = (AudioService) s.serviceRef.get();
            serviceBound = true;

            // Resyncs the seek bar, time labels, title and buttons now that the service can be
            // asked.
            refreshPlaybackState();

            // A paused service still holding this playlist restarts the blinking time display that
            // onStop switched off.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                // When the service already holds an equal playlist, the screen adopts the
                // service's instance so both share the current index and state; when the service
                // has no tracks it receives the screen's list; a different non-empty service list
                // is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track is played first; only without one does a pending auto-play
                // start track 0, and each request is cleared once used so a reconnect does not
                // replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after sharing because the modes may now come from the
            // service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder s = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) s.serviceRef.get();
            cacheBound = true;
            // Points the cache service at its working file, then starts loading this screen's
            // saved cache file and merging it in.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio237027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping trackLoader with the connection keeps no loader tied to a gone service.
            trackLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies titleVisible to the current-time label and then flips it, so the
            // label alternates between visible and invisible while the timer runs.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: a position of -1 is written to the bar as is
     * and shown as 0:00. It re-posts itself only while isPlaying is true, so a pause ends the loop
     * and refreshPlaybackState or a Playing broadcast must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            String currentTimeText;
            AudioService s = audioService;
            if (s != null) {
                if (seekBar != null) {
                    position = s.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    if (s.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237027_activity_title);
    }

    /**
     * Builds the share text for an item: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI for remote items, all wrapped in the
     * listening_to string. For title "Song", artist "A", no album and year "1999" the inner text
     * is "Song (A, 1999)". With no title only the URI is used; a null item leaves the inner text
     * empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Commas go only between parts that are present, so album and year alone give
                // "Song (B, 1999)" and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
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

                // Remote items get their URI added after a space so the share text carries a link
                // to the stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        int textResId = R.string.listening_to;

        return getString(textResId, description);
    }

    /**
     * Stores the pending request, then either shows a rationale dialog, asks for
     * WRITE_EXTERNAL_STORAGE straight away, or, when already granted, sets the sound at once. The
     * request code doubles as the permission request code so onRequestPermissionsResult can map it
     * back the same way.
     */
    private void requestStorageThenSet(int requestCode, int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The click arrives later, so the stored field is read here rather
                                // than the parameter.
                                ActivityCompat.requestPermissions(Audio237027.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio237027.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // later permission result does nothing.
                                Audio237027.this.requestCode = -1;
                                Audio237027.this.requestType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio237027.this.requestCode = -1;
                        Audio237027.this.requestType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // requestType holds the row index here; code 3 maps to ringtone type 4, the alarm
            // sound, while codes 1 and 2 map to types 1 and 2.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(requestType, 1);
                } break;
                case 2: {
                    setRingtoneFromItem(requestType, 2);
                } break;
                case 3: {
                    setRingtoneFromItem(requestType, 4);
                } break;
            }
            // The request is consumed, so it is cleared whatever the switch did.
            this.requestCode = -1;
            this.requestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate passes 0 when a
     * track info dialog is being shown or restored and 86400000 ms (24 hours) otherwise; onRestart
     * passes 24 hours.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.BelvoBex.Audio237027.PlaylistManager.action.LOAD", null, this, Audio237027_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237027_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives lookup results, possibly off the main thread, so it clears the lookup state at once
     * and posts the dialog work to handler. The posted work closes progress dialog 3, fills the
     * track info fields and shows dialog 2, which onPrepareDialog then fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;

        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";

                    // Non-empty stream info puts the current song title under the item title,
                    // separated by a blank line, and builds a block of status, listener, peak,
                    // maximum and bitrate lines; otherwise only the item title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo += getString(resId) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their sections are hidden for this
                    // item.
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
     * SEQUENTIAL and any unlisted mode get the plain shuffle icon with the control tint; SHUFFLE
     * keeps the current icon and switches it to the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        View shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            ImageButton shuffleButton = (ImageButton) shuffleView;
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and the service's playlist, shuffling each when
     * shuffle is turned on. The service list is reshuffled only when hasSameOrder reports a
     * different order from the screen's list, or when the screen has no list. The mode is then
     * drawn, stored under PLAYLIST_MODE for loadShuffleMode, and announced when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        AudioService service = audioService;
        if (service != null) {
            p = service.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name so loadShuffleMode can turn it back into the mode with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu path passes null, so only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon with the control tint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        View repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            ImageView repeatButton = (ImageView) repeatView;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the screen's playlist, redraws the indicator, stores
     * the name under REPEAT_MODE for loadRepeatMode and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Yes and no share one click listener, so each caller's listener tells them apart by the
     * button value; a cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and its playlist
     * is this screen's, so playback of another playlist still shows play here. Button lookups are
     * cached in the fields after the first find.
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

    // True if the cached copy of the given file is present on storage
    private boolean isFileCached(String fileName) {
        // A missing cache service or an empty or null name gives false without touching storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between a live-stream lookup and showing empty stream info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to allow system write settings before the
     * ringtone path goes on. Yes opens the system screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues into requestStorageThenSet with
     * the stored code and row. No or cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio237027.this.requestCode = -1;
                        Audio237027.this.requestType = -1;
                    } break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio237027.this.requestCode = -1;
                Audio237027.this.requestType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Hands a loaded playlist to the service, keeping the service's current track
    private void mergePlaylist(Playlist loaded) {
        AudioService s = audioService;
        if (s != null && loaded != null) {
            Playlist serviceList = s.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service index is trusted only when it is set, valid in the loaded list
                    // and points at the same item the service is playing.
                    if (index == -1 || !loaded.isValidIndex(index) || !AudioItem.areSame(loaded.getItem(index), s.getCurrentItem())) {
                        AudioItem current = s.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so the adapter draws the
                // playing row correctly.
                loaded.playbackState = s.getState();
            }
            // The service gets the loaded list even when it had none before, restarting from
            // startIndex 0.
            s.setPlaylist(loaded);
            s.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast object, replacing its text on each call; empty or null messages show
     * nothing.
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

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A value of -1 means the accent is derived from the toolbar theme's text color, keeping the
     * previous accent when the theme attribute is missing. controlTint becomes the toolbar theme's
     * icon color, based on the accent, and goes to the shuffle and repeat indicators; the accent
     * goes to play, pause, previous, next, the title and both time labels.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        controlTint = this.accentColor;
        int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            controlTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, styleResId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row and a non-live item,
     * showing a long toast and stopping at the first failure. It then hands the item, the playlist
     * folder and the type to SetRingtoneService, except that type 1, the ringtone, needs a phone
     * radio.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String message;
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            (Toast.makeText(this, message, Toast.LENGTH_LONG)).show();
            return;
        }

        Playlist p = playlist;
        if (p == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (p.isValidIndex(trackIndex)) {
            item = p.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            (Toast.makeText(this, message, Toast.LENGTH_LONG)).show();
            return;
        }

        // Devices without a phone radio can still set notification and alarm sounds, but not a
        // ringtone.
        boolean android = hasCellRadio();

        Intent intent;
        if (android || ringtoneType != 1) {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            (Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
            return;
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index current, then resolves the item through the list adapter; an index it cannot
     * resolve ends the call silently. With a service present, it hands over the playlist and
     * starts the play action with TRACK_INDEX, and either binds with the same intent or, when
     * already bound, resyncs the controls at once. With no service nothing is played.
     */
    private void playTrack(int trackIndex) {

        Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(trackIndex);
        }

        // Reads through the adapter, which holds the list the user sees, rather than through the
        // playlist field.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        AudioService s = audioService;
        if (s != null) {
            s.setPlaylist(playlist);
            s.startIndex = 0;
            s.setAutoPlay(false);

            Intent intent = new Intent(s.getPlayAction(), null, this, s.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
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

    private void setTrackTitle(String trackTitle) {
        // statusText mirrors the shown title; it is saved across restarts and compared with
        // no_track by refreshPlaybackState and the receivers.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a playlist built from the folder and the current modes as the manager's current
     * playlist, then asks the manager to expand the track resource arrays into it and save it to
     * the JSON file. The result arrives as PLAYLIST_EXPANDED, and the refresh action is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237027_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237027/playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist temp = expander.build();
        Audio237027_PlaylistManager.setCurrentPlaylist(temp);

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237027_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237027_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237027_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237027_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237027_playlist.json");

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the scroll position, then handles pending auto-play. Playback starts only when the service
     * is stopped, or paused on another playlist, so active playback of this list is not restarted.
     * Without a playlist or service it returns early, leaving both requests for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237027);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        Playlist pl = playlist;
        if (pl == null) {
            return;
        }
        AudioService s = audioService;
        if (s == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // Play the specified track
            Playlist p = s.getPlaylist();
            boolean isCurrent = pl.isSameAs(p);

            if (s.isStopped() || (s.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            // Start playing the current playlist, if not already playing
            Playlist p = s.getPlaylist();
            boolean isCurrent = pl.isSameAs(p);

            if (s.isStopped() || (s.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Named preferences file for the shuffle and repeat modes; list position uses getPreferences
     * instead, whose file is tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks are
     * reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * The stored name is turned back with valueOf, which throws for a name that matches no mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String strMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String strMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service holds the same playlist as this screen; most controls and
     * broadcasts are ignored otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE rules one out.
     */
    private boolean hasCellRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With no menu item yet, the request is stored in progressRunning so onCreateOptionsMenu can
     * show the progress once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Always clears progressRunning so a later menu creation does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks up the seek bar again and resyncs every control from the service. When the service is
     * not playing this playlist, everything resets to 0:00 and no_track, blinking stops and the
     * list redraws. Otherwise the bar's maximum becomes the duration, position and labels are set,
     * and progressUpdater is started if playing. A new seek listener is installed on each call.
     */
    private void refreshPlaybackState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        AudioService s = audioService;
        if (!(s != null && isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        int total;
        String totalText;
        if (s.hasTrack()) {
            total = s.getDuration();
            seekBar.setMax(total);
            // The service title replaces the shown one only when nothing, or the no_track text, is
            // shown, so an error message set by a broadcast survives.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(s.getNowPlayingText());
            }
            int position = s.getPosition();
            String positionText;
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTime(positionText);
            // A duration of -1 is shown as 0:00.
            total = s.getDuration();
            if (total != -1) {
                totalText = TimeFormatter.format(total);
            } else {
                totalText = "0:00";
            }
            setTotalTime(totalText);

            if (s.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks only when this playlist is playing, but the current-time label
                // follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(s.isPlaying());
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237027.PlaylistManager.action.SAVE", null, this, Audio237027_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237027_playlist.json");
        Audio237027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink timer that toggles the current-time label; stopTitleBlink ends it.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the label visible so blinking never leaves it hidden; nothing
        // happens while the label has not been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {

        // Negative indexes, such as a row with no position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids double as actions for onContextItemSelected and the item id carries the row index.
     * The track info entry appears only when the row holds an item, and the ringtone entry only on
     * devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {

        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Delegates to the shared helper with the "material" style name.
        return sharedHelper.isReachable(this, "material");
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
     * Request 50 is the return from the system write-settings screen: if permission now exists,
     * the stored request continues into the storage check, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {

                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    if (this.requestCode != -1 && this.requestType != -1) {
                        requestStorageThenSet(this.requestCode, requestType);
                    }
                } else {
                    this.requestCode = -1;
                    this.requestType = -1;
                }
            } break;
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands over the playlist and starts the service at the
     * playlist's current index; pause and stop need a service; previous and next go through the
     * service only while it plays this playlist; the shuffle and repeat indicators cycle their
     * modes.
     */
    @Override
    public void onClick(View view) {
        AudioService s;

        Intent intent;
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            s = audioService;
            s.setPlaylist(playlist);
            s.startIndex = 0;

            intent = new Intent(s.getPlayAction(), null, this, s.getClass());
            // Without a playlist the service is asked for track 0.
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

            startService(intent);

            getEventKey();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            s = audioService;
            if (s != null) {
                intent = new Intent(s.getPauseAction(), null, this, s.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            s = audioService;
            if (s != null) {
                intent = new Intent(s.getStopAction(), null, this, s.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this list, only the list's current index moves and
            // the list redraws; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // Shuffle toggles between the two modes, starting from the stored one.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                } break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                } break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row index; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: setting pendingItem and showing dialog 3 makes onPrepareDialog start the
            // metadata lookup.
            case 6: {
                Playlist p = playlist;
                if (p == null) {
                    break;
                }
                AudioItem trackItem = p.getItem(rowIndex);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            } break;
            // Ringtone, notification and alarm first need write-settings permission, then storage
            // permission; the row index rides along as requestType.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, rowIndex);
                    } else {
                        requestWriteSettings(1, rowIndex);
                    }
                }
            } break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, rowIndex);
                    } else {
                        requestWriteSettings(2, rowIndex);
                    }
                }
            } break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, rowIndex);
                    } else {
                        requestWriteSettings(3, rowIndex);
                    }
                }
            } break;
            // Shares the row's description as plain text, falling back to the theme label when the
            // description is empty.
            case 4: {
                if (shareMenuEnabled) {
                    Playlist p = playlist;
                    Intent intent = null;
                    if (p != null) {
                        AudioItem audioItem = p.getItem(rowIndex);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, LabelFormatter.getLabel(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            } break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(rowIndex);
                getEventKey();
                getActivityTitleForAnalytics();
            } break;
            // Download then play: builds a pending PLAY intent with the row, playlist id, manager
            // prefix and title, plus a pending intent to reload the saved playlist. Both go to the
            // cache service, directly when bound or through a DOWNLOAD intent otherwise. Separate
            // IdGenerator keys keep the two pending intents from matching each other.
            case 11: {
                Playlist p = playlist;
                if (p != null) {
                    AudioItem audioItem = p.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestKey = IdGenerator.next();
                        String title = audioItem.title;
                        Playlist pl = playlist;
                        Intent autoPlayIntent = new Intent("com.BelvoBex.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", rowIndex);
                        autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", pl.id);
                        }
                        autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio237027_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio237027_PlaylistManager.createLoadIntent(this, "Audio237027_playlist.json");
                        int loadKey = IdGenerator.next();
                        PendingIntent loadPending = PendingIntent.getService(this, loadKey, loadPlaylistIntent, 0);
                        autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestKey, autoPlayIntent, 0);
                        if (autoPlayPending != null) {
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPending);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Download only, for cacheable non-live items, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                Playlist p = playlist;
                if (p != null) {
                    AudioItem audioItem = p.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            } break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13: {
                Playlist p = playlist;
                if (p != null && audioCacheService != null) {
                    AudioItem audioItem = p.getItem(rowIndex);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
            } break;
            // Removes the row's file from the cache, through the bound service or a DELETE intent.
            case 19: {
                Playlist p = playlist;
                if (p != null) {
                    AudioItem audioItem = p.getItem(rowIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            } break;
            // Pause, and stop below, act only when the row is the current track of the playlist
            // the service is playing.
            case 16: {
                Playlist p = playlist;
                boolean canPause = (audioService != null &&
                        p != null &&
                        p.isSameAs(audioService.getPlaylist()) &&
                        p.isCurrentIndex(rowIndex));
                if (canPause) {
                    AudioService s = audioService;
                    s.startIndex = 0;
                    s.setAutoPlay(false);

                    Intent intent = new Intent(s.getPauseAction(), null, this, s.getClass());
                    startService(intent);
                }
            } break;
            case 17: {
                Playlist p = playlist;
                boolean canStop = (audioService != null &&
                        p != null &&
                        p.isSameAs(audioService.getPlaylist()) &&
                        p.isCurrentIndex(rowIndex));
                if (canStop) {
                    AudioService s = audioService;
                    s.startIndex = 0;
                    s.setAutoPlay(false);

                    Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());
                    startService(intent);
                }
            } break;
            // For the playing row this rewinds to 0 and resets its cached size to 0; for other
            // rows only the size is reset, which needs a bound cache service. The list redraws
            // only when something changed.
            case 18: {
                AudioService s = audioService;
                Playlist pl = playlist;
                boolean foundItem = false;
                if (s != null && pl != null) {
                    if (pl.isSameAs(s.getPlaylist()) && pl.isCurrentIndex(rowIndex)) {
                        s.startIndex = 0;
                        s.setAutoPlay(false);
                        s.seekTo(0);

                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            String url = pl.getItemUri(rowIndex);
                            cacheService.setItemSize(url, 0);
                        }
                        foundItem = true;
                    } else {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            String url = pl.getItemUri(rowIndex);
                            cacheService.setItemSize(url, 0);
                            foundItem = true;
                        }
                    }

                    if (foundItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }


    @Override
    public void onCreate(Bundle args) {
        // Inflates the controls stub, wires the buttons, sets up the list, restores dialog and
        // refresh state from the bundle and reads AutoPlayTrack from the intent. It then gets the
        // playlist through the manager when expandable, straight from resource arrays otherwise,
        // or waits when the manager is already busy, and finally records the rotation and applies
        // theme colors.
        super.onCreate(args);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237027_activity_title);

        // Inflate the stub for music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() != null) {
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up music controls UI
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
        // Wire up buttons to click handler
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

        // Get reference to RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Dialog and refresh state are restored only from a saved bundle; a fresh start keeps the
        // field defaults.
        if (args != null) {
            // Get the track info dialog state
            restoringTrackInfo = args.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = args.getString("LastBad7Html");
            pendingItem = (AudioItem) args.getParcelable("GettingTrackInfo");
            // A lookup that was under way also counts as restoring the track info dialog, which
            // forces a fresh playlist load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = args.getString("TrackInfoTitle");
            trackInfoAlbum = args.getString("TrackInfoAlbum");
            trackInfoArtist = args.getString("TrackInfoArtist");
            trackInfoYear = args.getString("TrackInfoYear");
            trackInfoShoutcast = args.getString("TrackInfoShoutcast");
            trackInfoDescription = args.getString("TrackInfoDescription");
            int scrollY = args.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;

            statusText = args.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the refresh action state
            progressRunning = args.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = args.getBoolean("NeedRefreshAction");
            playlistExpandable = args.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent
        Intent i = getIntent();
        if (i != null) {
            // Set up to start playing the specified track after
            // the media connection is established.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off by default here; only an explicit AutoPlayTrack index starts
        // playback.
        autoPlayPending = false;

        // When the manager is idle the screen chooses its own source; when it is already loading
        // or expanding, its broadcast will deliver the playlist.
        if (!Audio237027_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio237027_track_types,
                    R.array.Audio237027_track_files);
            if (playlistExpandable) {
                // Expandable playlist -- load it through the playlist manager
                refreshNeeded = true;
                // Max age 0 forces the manager to reload rather than accept a cached copy while a
                // track info dialog is involved.
                long maxAge = showingTrackInfo || restoringTrackInfo ?
                        0L : 86400000L;
                refreshPlaylist(maxAge);
            } else {
                // Playlist is not expandable -- build it here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237027/playlist_40";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio237027_track_files,
                        R.array.Audio237027_track_titles,
                        R.array.Audio237027_track_descriptions,
                        R.array.Audio237027_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // The manager is loading or expanding
            if (args == null) {
                // Only a fresh start recomputes these flags; a restored bundle already carries
                // them.
                boolean defer = Playlist.isExpandable(this,
                        R.array.Audio237027_track_types, R.array.Audio237027_track_files);
                playlistExpandable = defer;
                refreshNeeded = defer;
            }

            if (Audio237027_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded at creation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id until removeDialog; dialog 2 keeps its inflated
        // view in trackInfoView for onPrepareDialog and onSaveInstanceState, and dialog 3 is an
        // indeterminate progress dialog whose cancel stops the lookup.
        Dialog dialog = null;
        ProgressDialog progressDialog;
        android.support.v7.app.AlertDialog.Builder alert;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;

        switch (id) {
            case 2: {
                // Show the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resId, null);
                alert = new android.support.v7.app.AlertDialog.Builder(this);
                alert.setTitle(R.string.track_info_dialog_title);
                alert.setView(trackInfoView);
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                alert.setPositiveButton(android.R.string.ok, clickListener);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                alert.setOnCancelListener(cancelListener);
                dialog = alert.create();
            } break;
            case 3: {

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next request
                        // builds it afresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh item is kept only when
     * refreshNeeded, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle ad loading.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries need a playlist and otherwise pass to the superclass. Shuffle entries apply
     * the mode but report unhandled so the superclass also sees them. Refresh saves the list
     * position before expanding, share builds the text from the service's track or the list's
     * current item, and stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
            } break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            } break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
            } break;
            case R.id.share: {
                String listeningTo = "";
                // The service's now-playing text is used unless it is empty or the no_track text;
                // remote items add their URI after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    int resId = R.string.listening_to;
                    String themeLabel = LabelFormatter.getLabel(this, themeIndex);
                    listeningTo = getString(resId, themeLabel);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                String type = "text/plain";
                intent.setType(type);
                String extra = "android.intent.extra.TEXT";
                intent.putExtra(extra, listeningTo);
                startActivity(intent);
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            default: {
                handled = false;
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are written on every pause so refreshList can restore the
        // scroll.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 3 it starts the lookup that fits the pending item and always returns; dialog 2
     * falls through to fill each section from the fields; other ids return at once. Live streams
     * use StreamInfoTask2 unless the URI equals lastBadHtml, which shows empty info; assets use
     * AssetInfoTask on the opened file descriptor; other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        int textResId;
        super.onPrepareDialog(id, dialog);
        String value;
        AudioItem pending;
        switch (id) {
            default:
                return;
            case 2: {
            } break;
            case 3: {
                pending = pendingItem;
                if (pending != null) {

                    if (pending.type.isLiveStream()) {
                        if (hasNewHtml(pending.uri)) {
                            pendingItem = pending;
                            StreamInfoTask2.Listener cb = new Audio237027TrackInfoListener(this, pending);
                            StreamInfoTask2 task = new StreamInfoTask2(cb);
                            this.metadataTask = task;

                            String[] params = new String[] { pending.uri };
                            task.execute(params);
                        } else {
                            showTrackInfo(pending, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = pending;
                        TrackInfoCallback cb = new Audio237027TrackInfoLoadedCallback(this, pending);
                        if (pending.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(cb);
                            this.metadataTask = task;
                            try {

                                String url = pending.uri;
                                // Asset paths are relative to the playlist folder, with the
                                // default folder when there is no playlist: "a.mp3" becomes
                                // "Audio237027/playlist_40/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio237027/playlist_40";
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                AssetManager manager = getAssets();

                                AssetFileDescriptor fd = manager.openFd(url);

                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoLoadedRunnable(this, pending));
                                }
                            }
                        } else {

                            StreamInfoTask task = new StreamInfoTask(cb);
                            metadataTask = task;
                            String[] params = new String[] { pending.uri };
                            task.execute(params);
                        }
                    }

                    return;
                }

                // With no pending item the failure runnable is posted, so the progress dialog does
                // not wait for a result that never comes.
                if (handler != null) {
                    handler.post(new Audio237027TrackInfoFailedRunnable(this));
                }
            }
            return;
        }

        // Sections are filled only while the dialog is meant to show; an empty title falls back to
        // track_has_no_title.
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {

                textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {

                    value = trackInfoTitle;
                    if (value != null && value.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        textResId = R.string.track_has_no_title;
                        value = getString(textResId);
                    }
                    textView.setText(value);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                value = trackInfoArtist;
                // Each section's heading, divider line and text switch together, so an empty value
                // hides the whole block.
                boolean visible = (value != null && value.length() > 0);

                if (!visible) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                // Album section, same visibility rule as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                value = trackInfoAlbum;
                visible = (value != null && value.length() > 0);

                if (!visible) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                // Year section, same visibility rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                value = trackInfoYear;
                visible = (value != null && value.length() > 0);

                if (!visible) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                // Stream status section, filled by showTrackInfo only for non-empty live stream
                // info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                value = trackInfoShoutcast;
                visible = (value != null && value.length() > 0);

                if (!visible) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                // Description section; its text is set before the saved scroll offset is applied.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                value = trackInfoDescription;
                visible = (value != null && value.length() > 0);

                if (!visible) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable scrollAction = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be clamped to the old content height.
                            scrollView.post(scrollAction);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unlisted repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleHeader = menu.findItem(R.id.shuffle_mode);
        if (shuffleHeader != null) {
            SubMenu subMenu = shuffleHeader.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int checkResId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkResId = R.id.shuffle_mode_off;
                }
                MenuItem checkItem = subMenu.findItem(checkResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatHeader = menu.findItem(R.id.repeat_mode);
        if (repeatHeader != null) {
            SubMenu subMenu = repeatHeader.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int checkResId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkResId = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        checkResId = R.id.repeat_mode_all;
                    } break;
                    default: {
                        checkResId = R.id.repeat_mode_off;
                    } break;
                }

                MenuItem checkItem = subMenu.findItem(checkResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Maps permission codes 1, 2 and 3 to ringtone types 1, 2 and 4 and sets the sound for the
     * stored row only when granted. A denial just drops the request, and the pending request is
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestType, 1);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestType, 2);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestType, 4);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // Reset request keys after handling the permission result
        this.requestCode = -1;
        requestType = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED manager status triggers another expansion
     * and SAVED a reload accepting copies up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio237027_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle args) {
        super.onRestoreInstanceState(args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match those read in onCreate. The dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise only the other fields are saved.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        if (pendingItem != null) {
            args.putParcelable("GettingTrackInfo", pendingItem);
        }
        args.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog state
        args.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    args.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        args.putString("TrackInfoTitle", trackInfoTitle);
        args.putString("TrackInfoAlbum", trackInfoAlbum);
        args.putString("TrackInfoArtist", trackInfoArtist);
        args.putString("TrackInfoYear", trackInfoYear);
        args.putString("TrackInfoShoutcast", trackInfoShoutcast);
        args.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state
        args.putBoolean("StartProgressWhenActionReady", progressRunning);
        args.putBoolean("NeedRefreshAction", refreshNeeded);
        args.putBoolean("PlaylistIsExpandable", playlistExpandable);

        args.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is pending or the connection is up; onServiceConnected
        // then completes playlist sharing and auto-play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the player service, so cacheConnection hands it over.
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and removed in onStop, where its field is set
        // back to null so the next start registers a new one.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio237027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are resynced at once, before any service connection, so stale state from the
        // last stop is cleared.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved when leaving the screen, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio237027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        CacheSyncTask task = cacheTask;
        if (task != null) {
            task.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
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

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;

        seekBar = null;

        hideRefreshAction();
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeAccentColor) {

        // A swatch of -1 leaves the controls background unchanged; the accent is applied in every
        // case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receive notifications from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, so this screen
            // never shows another list's progress.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and resets the bar and time, before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Playing: {
                        // Playing resyncs everything, which also restarts the once-a-second
                        // progress updater.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    } break;
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                    } break;
                    default: break;
                }
                // Every state change redraws the list so the row markers follow the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; onStop clears it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; a new title arriving while stopped is blanked,
                // matching the Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                String errorTitle = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                // Error messages replace the title, and refreshPlaybackState keeps them because
                // they are not no_track.
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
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
     * Background pass that reconciles cache records with the files on storage and with the player,
     * returning whether any record changed so onPostExecute redraws the list. Cancellation is
     * checked per item, so a cancelled pass stops early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio237027 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean dirty = false;

            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null) {
                boolean preloadEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is only considered when the service plays this playlist;
                    // otherwise an empty item is compared, which matches nothing.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean foundItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED record becomes cached if its file
                                // exists, and goes back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(preloadEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (preloadEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download when auto-download is on; a PLAYING or
                                // STREAMING mark on anything but the current track is turned into
                                // STOPPED.
                                if (autoDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !foundItem)) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if (playing && foundItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(preloadEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (preloadEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean dirty = (Boolean) arg;
            // The list redraws only for a finished pass that changed something, while the list
            // exists.
            if (!isCancelled() && dirty &&
                    activity.recyclerView != null) {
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
     * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, merge it into
     * the service and redraw; LOADED also saves it and resyncs playback, EXPANDED hides the
     * refresh progress. NOT_LOADED falls back to expanding, SAVED is ignored, and ERROR hides
     * progress on an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceIsPlaying = false;

            if ("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentList;

                serviceIsPlaying = false;

                if (audioService != null) {
                    currentList = audioService.getPlaylist();
                    // Checked before the playlist field is replaced: the service counts as playing
                    // this list when it has none or holds the same playlist as the old one.
                    serviceIsPlaying = currentList == null || currentList.isSameAs(Audio237027.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio237027_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Modes are read before the swap, so stored preferences win over whatever the
                    // loaded file held.
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio237027.this.playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service was on this list it receives the new instance directly,
                    // after mergePlaylist has set the current track.
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();

                    // Blinking resumes if the service is paused on this list, since the refresh
                    // does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentList;

                serviceIsPlaying = false;

                if (audioService != null) {
                    currentList = audioService.getPlaylist();
                    serviceIsPlaying = currentList == null || currentList.isSameAs(Audio237027.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio237027_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio237027.this.playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden once expansion finishes, even if the manager returned no
                // playlist.
                hideRefreshAction();
            } else if ("com.BelvoBex.Audio237027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.BelvoBex.Audio237027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status name is turned back with valueOf; only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        } break;
                        default: break;
                    }
                }
            }
        }
    }
}
