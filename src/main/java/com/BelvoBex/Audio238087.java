/*
 * Shows a playlist of audio tracks with transport controls, a seek bar and mode toggles, and
 * drives playback through a bound audio service and downloads through a bound cache service. The
 * playlist is built from resource arrays, or is loaded and expanded by a playlist-manager service
 * that reports back through local broadcasts. Each broadcast swaps the playlist, syncs it into the
 * audio service and refreshes the RecyclerView adapter. Commands go out as intents started on the
 * services, and state comes back through the bound reference and local broadcasts. Bindings and
 * receivers are set up in onStart and released in onStop, and shuffle and repeat modes persist in
 * SharedPreferences.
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
 * The activity is its own click listener for the control buttons, and the playlist adapter's click
 * and context-menu listener, so row taps and long-presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio238087 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean soundEnabled = true;
    /**
     * Static, so one helper is shared by every instance; it is used only in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, is saved
     * across recreation, and is compared with the no_track string to decide whether service text
     * may overwrite the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is read from the live dialog in
     * onSaveInstanceState and reapplied in onPrepareDialog, so rotation keeps the reading
     * position.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are filled by fillStreamTrackInfo, read by onPrepareDialog for
     * dialog 2, and saved and restored by key across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. Non-null means a fetch or its progress dialog (id 3)
     * is pending; it is saved as a parcelable so onCreate can resume that state.
     */
    AudioItem contextItem;
    /**
     * Running info-fetch task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewUrl: a live stream whose URI equals this value skips the network fetch and
     * shows empty info instead. Saved and restored across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need expanding; it selects the manager-service load path in
     * onCreate and the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready. It is
     * consumed by onServiceConnected or refreshAdapter, whichever sees both first.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays it once the menu item is available.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; it is cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingAction;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is replaced in onCreate by the default label id; the share actions use it
     * to build fallback text.
     */
    int themeColor;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index that are waiting on a
     * permission flow; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Both colors start equal; applyTheme replaces activeColor for the transport controls and
     * inactiveColor for the shuffle and repeat indicators.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Set only by the connection callbacks and cleared in onStop after unbinding.
     */
    private boolean serviceBound;
    /**
     * Set before bindService so that onStart does not issue a second bind while the first
     * connection is still on its way; cleared in onStop.
     */
    private boolean bindRequested;
    /**
     * Feature switches read when building the item context menu and when handling its selections.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so its Looper is the one of the thread that builds the activity,
     * and the runnables posted from info callbacks run there.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHandler;
    private Runnable progressUpdater;

    /**
     * Sets sentinels and builds the service connections, the blink timer and the progress loop;
     * the callbacks only touch views once lifecycle methods have created them.
     */
    public Audio238087() {
        this.themeColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service is reached through the binder's serviceRef. The null checks that
                // follow allow that reference to yield null.
                Audio238087.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio238087.this.serviceBound = true;
                // Refreshes the controls before the playlist is reconciled, so a service already
                // playing this playlist is shown at once.
                Audio238087.this.updatePlaybackView();
                // A paused track on this playlist makes the current-time label blink, as the
                // Paused broadcast does.
                if (Audio238087.this.audioService != null && Audio238087.this.isPlayingThisPlaylist()
                        && Audio238087.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio238087.this.startBlinking();
                }

                // Reconciles the two playlists. If the service already holds one that isSameAs
                // ours, its instance is adopted so both sides share one current index and state.
                // If the service holds none or an empty one, ours is handed over. A different
                // non-empty playlist on the service is left alone.
                if (Audio238087.this.playlist != null && Audio238087.this.audioService != null) {
                    Playlist servicePlaylist = Audio238087.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio238087.this.playlist.isSameAs(servicePlaylist)) {
                            Audio238087.this.playlist = servicePlaylist;
                            Audio238087.this.audioService.startIndex = 0;
                            Audio238087.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio238087.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // startIndex 0 and autoplay off here mean that handing over the list does
                        // not by itself start playback.
                        Audio238087.this.audioService.setPlaylist(Audio238087.this.playlist);
                        Audio238087.this.audioService.startIndex = 0;
                        Audio238087.this.audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launch intent wins over the generic flag. For
                    // example, AutoPlayTrack = 3 plays index 3, then both requests are cleared so
                    // they fire only once.
                    if (Audio238087.this.autoPlayTrack >= 0) {
                        Audio238087.this.playTrack(Audio238087.this.autoPlayTrack);
                        Audio238087.this.autoPlayTrack = -1;
                        Audio238087.this.pendingAutoPlay = false;
                    } else if (Audio238087.this.pendingAutoPlay) {
                        Audio238087.this.playTrack(0);
                        Audio238087.this.pendingAutoPlay = false;
                    }
                }

                // Runs whether or not a playlist exists, so the indicators reflect the stored
                // modes after every connection.
                Audio238087.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the audioService reference stays until onDestroy sets
                // it to null.
                Audio238087.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The cache service is taken from its binder and then set up in two steps.
                Audio238087.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio238087.this.cacheServiceBound = true;
                // The current file is set before startLoadAndMerge is given the activity's own
                // cache file name.
                Audio238087.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio238087.this.audioCacheService.startLoadAndMerge("Audio238087_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio238087.this.cacheServiceBound = false;
                Audio238087.this.pendingAction = null;
            }
        };
        // Each tick applies blinkVisible and then flips it, so the label alternates; with the
        // initial false, the first tick hides it. Nothing happens until the time view has been
        // looked up.
        this.blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio238087.this.currentTimeView != null) {
                    if (Audio238087.this.blinkVisible) {
                        Audio238087.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio238087.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio238087.this.blinkVisible = !Audio238087.this.blinkVisible;
                }
            }
        });
        // Polls the service once a second for the position and updates the seek bar and time
        // label.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio238087.this.audioService == null || Audio238087.this.progressBar == null) {
                    return;
                }

                // The service reports -1 when it has no position; that case shows 0:00.
                int position = Audio238087.this.audioService.getPosition();
                if (position != -1) {
                    Audio238087.this.progressBar.setProgress(position);
                    Audio238087.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // The raw -1 is still passed to setProgress in this branch.
                    Audio238087.this.progressBar.setProgress(position);
                    Audio238087.this.setCurrentTime("0:00");
                }

                // It posts itself again only while playing, so a pause or stop ends the loop on
                // the next tick and updatePlaybackView starts it again.
                if (Audio238087.this.audioService.isPlaying()) {
                    Audio238087.this.progressBar.postDelayed(Audio238087.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share sentence for an item through the listening_to format string. A null item,
     * or one with no title and no URI, formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details in parentheses come in the order album, artist, year,
                // comma-separated, and only non-empty parts are added. For example, title Song, no
                // album, artist Band and year 1999 give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // No album but an artist: the artist opens the parentheses, and the year
                        // follows after a comma.
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the URI is appended after a space, so the shared text carries a
                // usable address. Local items share only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used, when there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always passes through listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, after any write-settings step. It stores the request and
     * index first, so the dialog callbacks and onRequestPermissionsResult can finish the job.
     */
    private void requestSoundPermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionIndex = index;
        // Any result but PERMISSION_GRANTED sends the flow through the runtime permission request,
        // and onRequestPermissionsResult then completes it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation dialog comes first, and only its
            // positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button but the positive one clears the pending request so that
                            // a later result cannot act on a stale index.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio238087.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio238087.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio238087.this.pendingPermissionRequest = -1;
                                Audio238087.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio238087.this.pendingPermissionRequest = -1;
                        Audio238087.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // The request code equals the request number (1, 2 or 3), which is the number
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Permission already held: request 1 becomes ringtone type 1, request 2 notification type
        // 2, and request 3 alarm type 4, matching getSoundTypeName.
        switch (request) {
            case 1:
                setItemAsSound(index, 1);
                break;
            case 2:
                setItemAsSound(index, 2);
                break;
            case 3:
                setItemAsSound(index, 4);
                break;
            default:
                break;
        }
        // The pending state is cleared after the synchronous path too, so no later callback can
        // act on it.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing the maximum cache
     * age it should accept. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio238087.PlaylistManager.action.LOAD", null, this,
                Audio238087_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238087_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream from fetched metadata.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact object, or null, takes
        // the title-only branch.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed below the item title after a blank line, using the
            // platform line separator.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track-info fetch. The task and context item are cleared right away, and the
     * dialog work is posted to the UI handler, so this may be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        contextItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown,
                    // so the two never stack.
                    Audio238087.this.removeDialog(3);
                    Audio238087.this.fillStreamTrackInfo(item, info);
                    Audio238087.this.trackInfoScrollY = 0;
                    Audio238087.this.showingTrackInfo = true;
                    Audio238087.this.showDialog(2);
                    Audio238087.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle icon: SHUFFLE keeps the drawable and uses the active tint. SEQUENTIAL
     * and any other value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, stores the mode
     * and shows an optional toast.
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
        // The service playlist is shuffled only when its order differs from the local one, for
        // example when onServiceConnected did not adopt it. When hasSameOrder holds, the order
        // already set is kept.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE in the mode preferences, and getShuffleMode reads
        // it back before looking at any playlist.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this sees
                // the new value.
                editor.commit();
            }
        }
        // Menu-driven changes pass null and stay silent; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat icon. ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use
     * the plain repeat drawable, and only ONE_TRACK and ALL_TRACKS get the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to the local playlist, and is then stored under
     * REPEAT_MODE, so getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and its which argument tells yes from no. Cancelling
        // by back or outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only with a bound cache service and a non-empty name whose file path, as resolved by
     * that service, exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Any non-null URL counts as new while lastFailedUrl is null.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First stage for setting a sound when the app cannot yet write system settings. The positive
     * button opens the system write-settings screen with request code 50, and onActivityResult
     * picks up from there.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI points the settings screen at the package named in the
                        // string.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        Audio238087.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio238087.this.pendingPermissionRequest = -1;
                        Audio238087.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio238087.this.pendingPermissionRequest = -1;
                Audio238087.this.pendingPermissionIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's own playlist object, no index
                // search is needed, and only the state copy and hand-over below run.
                if (!current.equals(this.playlist)) {
                    // A service playing some other playlist is left untouched, so reloading this
                    // screen does not hijack it.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index in the new list is
                    // the one the service is playing.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Otherwise the playing item is searched for, first as an item and
                            // then by URI. For example, a track that moved from index 2 to 5 after
                            // a reload is found at 5.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that matches nothing (-1) leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over, so the new list reports the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is reused so quick presses replace the message instead of queueing
                // many toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyTheme(int color) {
        // -1 means no swatch color was given. The toolbar theme's text color is used then; when no
        // toolbar theme attribute is set, the previous activeColor stays.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor falls back to activeColor and is then replaced by the theme's icon color,
        // derived from activeColor.
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        // Transport buttons, title and times get the active color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // active tint when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at index, with type 1, 2 or 4. Checks run in order,
     * and each failure shows its own long toast: storage not mounted, no playlist, invalid index
     * or null item, live stream, and ringtone without telephony.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file, so it is refused for all three sound types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs a phone; notification and alarm sounds are
                    // allowed on devices without one.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel as extras, and the service
                    // resolves the file itself.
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; a layout without time_total makes this a no-op.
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
     * Plays the track at index on the service, binding first if needed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set even when playback is then skipped, so the list highlight
            // still moves.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at index and a service reference exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent is addressed to the service's own class and play action, and started
            // so the service keeps running without the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the view. When already bound, the view is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackView();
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

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 is the ringtone, 2 the notification sound and 4 the
     * alarm sound.
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Any other type throws; for example, the alarm request code 3 passed here would fail with
        // "Invalid type: 3", so callers must pass 4.
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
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

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so saved state and the no_track comparisons stay right
        // even without a title view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a playlist and save the
     * result. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio238087.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238087_PlaylistManager.class);
        // The builder holds only the settings: folder, source, current modes and owner class. The
        // tracks come from the resource array ids sent as extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio238087/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The configured playlist is handed over through a static slot before the service starts,
        // so the EXPAND action finds it there.
        Audio238087_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238087_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238087_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238087_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238087_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238087_playlist.json");
        // With this flag the manager also saves the expanded list, so the EXPANDED receiver does
        // not save again.
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spins the refresh action, or queues the spin until the menu exists.
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list and then handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with the activity as its first three arguments;
            // later calls swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238087));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the data is set, so the saved index exists in the
        // adapter.
        restoreScrollPosition();
        // Auto-play waits for both a playlist and a service; otherwise the requests stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on a different
                // playlist. A service paused on this same playlist keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is cleared even when it was not played, so it never fires
                // later.
                autoPlayTrack = -1;
            } else {
                // Without any pending request nothing is cleared, which leaves pendingAutoPlay
                // false as before.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Modes live in this named preferences file, separate from the activity-private preferences
     * that hold the scroll position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object is null.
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

    /**
     * Same order as getRepeatMode: stored preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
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
     * valueOf needs the stored string to be an exact RepeatMode name; setRepeatMode writes
     * mode.name(), which satisfies that.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first row saved by saveScrollPosition; with nothing saved it goes to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * the activity-private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Zeroes the seek bar and the time label, looking up the seek bar if it is not cached.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service's playlist isSameAs the local one; the receivers and most
     * controls depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant for writing settings exists, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // a device without a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blink timer that flashes the current-time label while paused.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Compares the external storage state with the platform's "mounted" value.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it only sets
     * progressStartPending, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Collapses the refresh action view and drops any queued start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Rebuilds the whole player area from the service state, or resets it when the service is not
     * on this playlist.
     */
    private void updatePlaybackView() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // The seek bar is found again on each call, because onStop drops the cached reference.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.progressBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when no title view is cached, no status
                    // exists yet, or the status still reads no_track, so an error text set by the
                    // receiver survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 from the service shows 0:00, as does a -1 duration.
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        this.progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; the time label follows the
                // thumb in either case.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio238087.this.audioService != null) {
                            if (Audio238087.this.isPlayingThisPlaylist()) {
                                Audio238087.this.audioService.seekTo(progress);
                            }
                            Audio238087.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset path: the bar is disabled and zeroed, the times show 0:00, the title shows
            // no_track and blinking stops.
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The adapter is refreshed so rows drop any playing highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the current playlist to the JSON file through the manager service, handing it over in
     * the static slot first, as expandPlaylist does.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio238087.PlaylistManager.action.SAVE", null, this,
                Audio238087_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238087_playlist.json");
        Audio238087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The label is forced back to visible, so a timer stopped mid-blink does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tapped row plays its track; negative indexes such as -1 are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a long-press menu for one row. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the playlist index that
     * onContextItemSelected reads back. A null item leaves out the track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238087_activity_title);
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

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed, the saved request goes on to the storage-permission stage;
        // otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands the local playlist to the service, then starts it from the
            // playlist's current index, or 0 with no playlist.
            if (id == R.id.play) {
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
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }

            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local selection moves and the list is redrawn, with no audio.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                // Needs a playlist; without one a long toast reports the error.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Same rules as previous: the service handles next when it is on this playlist, and
            // otherwise the local list advances as a manual step.
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
            // step.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * Handles long-press menu picks. The group id chooses the action and the item id is the
     * playlist index, so -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is no playlist index, so the item is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3, and onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    contextItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Setting a sound needs write-settings access first, then storage permission; each
            // branch enters the chain at the first step still missing.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the describeItem text as plain text, or a label-based fallback when that text
            // is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, LabelFormatter.getLabel(this, themeColor))
                                    : description;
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
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play for a cacheable, non-live track. A PendingIntent that plays the
            // track is passed to the cache service, which fires it when the download is done.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so they
                        // are not treated as the same PendingIntent and do not reuse one another's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio238087_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads this playlist's JSON travels inside
                        // the play intent.
                        Intent loadIntent = Audio238087_PlaylistManager.createLoadIntent(this, "Audio238087_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI, autoplay flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same checks as group 11, with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one it does nothing.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing, so they never touch other playback.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current playing row it seeks to 0 and resets the cached size. For
            // any other row only the cached size is reset, which needs the cache service. The list
            // is redrawn only if something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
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
            // Removes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(selected.uri);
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
     * Builds the controls and the list, restores saved state and starts the playlist, from
     * resources or through the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238087_activity_title);
        // The controls are inflated from a stub; setInflatedId(-1) lets the inflated root keep the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the info dialog was open or a fetch was in progress, and
        // it drives the choice of cache age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play track from the launch intent is stored for refreshAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no second request is sent and the
        // running one's broadcast delivers the playlist.
        if (!Audio238087_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238087_track_types,
                    R.array.Audio238087_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Asks for a saved playlist at most a day old (86,400,000 ms), or age 0 when the
                // info dialog is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built straight from the resource arrays, and the list
                // is filled right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio238087/playlist_28";
                Playlist.PlaylistExpander configured = builder.fromResources(this, R.array.Audio238087_track_files,
                        R.array.Audio238087_track_titles, R.array.Audio238087_track_descriptions,
                        R.array.Audio238087_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshAdapter();
            }
        } else {
            // After a restore the saved flags are kept; on a fresh start they are computed again
            // from the resources.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238087_track_types, R.array.Audio238087_track_files);
            }
            if (Audio238087_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored for the activity.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme derive the colors from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in a field, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio238087.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio238087.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and clears its item, so no info
                // dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio238087.this.trackInfoTask != null) {
                            Audio238087.this.trackInfoTask.cancel(true);
                            Audio238087.this.trackInfoTask = null;
                            Audio238087.this.contextItem = null;
                            Audio238087.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a spinner queued before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, so later callbacks find nothing to
     * act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        contextItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; anything unhandled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // No current-track navigation exists here; the item always reports no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the refreshed list reopens at the
            // same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat options count as handled only with a playlist; without one they fall
            // through to the base class.
            case R.id.repeat_mode_all:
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
            // Share text comes from the service's now-playing text, with a remote URI appended,
            // while the service has a track. Otherwise it comes from the local current item, and a
            // label fallback covers empty text.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, LabelFormatter.getLabel(this, themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle options change the mode but report unhandled, so the base class also
            // receives them.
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
     * Saves the list position whenever the screen leaves the foreground, and resets the retain
     * flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the fetch when progress dialog 3 is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty, and its heading and line are hidden with it.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // The scroll is posted, so it runs after the text has been laid out
                            // and the saved offset is reachable.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio238087.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // With an item stored, the source decides the fetch: live stream metadata, an asset
            // file descriptor, or a stream-info task on the URI.
            final AudioItem item = contextItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI failed before shows empty info at once instead of
                    // fetching again.
                    if (isNewUrl(item.uri)) {
                        contextItem = item;
                        StreamInfoTask2.Listener streamListener = new Audio238087TrackInfoDownloadListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                contextItem = item;
                TrackInfoCallback fileListener = new Audio238087TrackInfoResultCallback(this, item);
                // Assets are opened relative to the playlist folder. For example, folder
                // Audio238087/playlist_28 and URI a.mp3 give Audio238087/playlist_28/a.mp3, and an
                // empty folder uses the URI alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio238087/playlist_28";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset still ends in an info dialog, with empty info, posted to
                        // the UI handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        contextItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio238087.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI.
                StreamInfoTask urlTask = new StreamInfoTask(fileListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Dialog 3 with no item left posts the error task.
            if (uiHandler != null) {
                uiHandler.post(new Audio238087TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio item in each submenu that matches the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getRepeatMode();
                // The OFF item is preselected, so any other mode value checks OFF.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 3 (alarm) maps to sound type 4, as in
                // requestSoundPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, whether or not the grant succeeded.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Coming back to an expandable playlist re-runs manager work based on its last status:
     * EXPANDED expands again, SAVED reloads with a one-day cache age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238087_PlaylistManager.readStatus(this);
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
     * The flag is set while the activity is being retained across a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.contextItem != null) {
            outState.putParcelable("GettingTrackInfo", this.contextItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is kept in the field.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers for this visible period; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // One pending bind is enough: bindRequested blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls the fields, so each
        // start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238087.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is already held; a new binding
        // refreshes them again in onServiceConnected.
        this.updatePlaybackView();
    }

    /**
     * Releases what onStart set up, saving an expandable playlist first unless the manager is
     * already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio238087_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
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

        this.stopBlinking();

        // Cached views are dropped, so the next refresh looks them up again.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshAction();
    }

    /**
     * A primary swatch of -1 leaves the controls background alone; the secondary swatch, possibly
     * -1, goes to applyTheme, which then falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
        if (primarySwatch != -1) {
            this.toolbarColor = primarySwatch;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(secondarySwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Applies playlist-manager results: a loaded or expanded playlist replaces the local one, a
     * missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService is decided before the swap, against the old local playlist. It is
            // false when there is no service, or when the service holds a playlist that is not the
            // same as ours.
            if ("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio238087.this.audioService == null
                        || Audio238087.this.audioService.getPlaylist() != null
                        && !Audio238087.this.audioService.getPlaylist().isSameAs(Audio238087.this.playlist)) {
                    updateService = false;
                }
                // The stored modes are applied to the loaded playlist, so the user's settings win
                // over the modes saved in the file.
                Playlist.RepeatMode repeatMode = Audio238087.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio238087.this.getShuffleMode();
                Playlist loaded = Audio238087_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio238087.this.playlist = loaded;
                    Audio238087.this.playlist.repeatMode = repeatMode;
                    Audio238087.this.playlist.shuffleMode = shuffleMode;
                    Audio238087.this.syncServicePlaylist(Audio238087.this.playlist);
                    Audio238087.this.refreshAdapter();
                    Audio238087.this.updateModeIndicators();
                    // The loaded playlist is saved back to the JSON file.
                    Audio238087.this.savePlaylist();
                    if (updateService) {
                        Audio238087.this.audioService.setPlaylist(Audio238087.this.playlist);
                        Audio238087.this.audioService.startIndex = 0;
                    }
                    Audio238087.this.updatePlaybackView();
                    if (Audio238087.this.audioService != null && Audio238087.this.isPlayingThisPlaylist()
                            && Audio238087.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio238087.this.startBlinking();
                    }
                }
                return;
            }
            // With no saved playlist, the resources are expanded, which ends in a
            // PLAYLIST_EXPANDED broadcast.
            if ("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio238087.this.expandPlaylist();
                return;
            }
            // Same steps as a load, but without the save (the EXPAND request already saves) and
            // with the refresh spinner stopped at the end.
            if ("com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio238087.this.audioService == null
                        || Audio238087.this.audioService.getPlaylist() != null
                        && !Audio238087.this.audioService.getPlaylist().isSameAs(Audio238087.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio238087.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio238087.this.getShuffleMode();
                Playlist expanded = Audio238087_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio238087.this.playlist = expanded;
                    Audio238087.this.playlist.repeatMode = repeatMode;
                    Audio238087.this.playlist.shuffleMode = shuffleMode;
                    Audio238087.this.syncServicePlaylist(Audio238087.this.playlist);
                    Audio238087.this.refreshAdapter();
                    Audio238087.this.updateModeIndicators();
                    if (updateService) {
                        Audio238087.this.audioService.setPlaylist(Audio238087.this.playlist);
                        Audio238087.this.audioService.startIndex = 0;
                    }
                }
                Audio238087.this.hideRefreshAction();
                return;
            }
            // Only ERROR is acted on. Its status extra must be a PlaylistStatus name, and
            // ERROR_EXPANDING stops the refresh spinner.
            if (!"com.BelvoBex.Audio238087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelvoBex.Audio238087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio238087.this.hideRefreshAction();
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
     * Mirrors the audio service's broadcasts into the player area.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen shows only
            // its own playlist.
            if (!Audio238087.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio238087.this.audioService != null) {
                            Audio238087.this.setTrackTitle(Audio238087.this.audioService.getNowPlayingText());
                        }
                        Audio238087.this.updatePlayPauseButtons(true);
                        Audio238087.this.stopBlinking();
                        if (Audio238087.this.progressBar != null) {
                            Audio238087.this.progressBar.setProgress(0);
                        }
                        Audio238087.this.setCurrentTime("0:00");
                        break;
                    // A stop resets progress and blanks the title, unless it already reads
                    // no_track.
                    case Stopped:
                        Audio238087.this.resetProgress();
                        Audio238087.this.updatePlayPauseButtons(false);
                        Audio238087.this.stopBlinking();
                        if (Audio238087.this.statusText != null
                                && !Audio238087.this.statusText.equals(Audio238087.this.getString(R.string.no_track))) {
                            Audio238087.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        Audio238087.this.updatePlaybackView();
                        Audio238087.this.updatePlayPauseButtons(true);
                        Audio238087.this.stopBlinking();
                        break;
                    // Paused flashes the current-time label until play or stop.
                    case Paused:
                        Audio238087.this.updatePlayPauseButtons(false);
                        Audio238087.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row highlights follow the state.
                RecyclerView.Adapter adapter = Audio238087.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A position missing from the extras is taken as 0.
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio238087.this.progressBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    Audio238087.this.progressBar.setProgress(position);
                    Audio238087.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track. While the service is stopped, non-empty text blanks the
            // title instead, unless the title already reads no_track.
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio238087.this.audioService != null
                            && Audio238087.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio238087.this.statusText != null
                            && !Audio238087.this.statusText.equals(Audio238087.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio238087.this.getString(R.string.no_track);
                }
                Audio238087.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title.
            if (!"com.BelvoBex.broadcast.TRACK_CHANGED".equals(action) && "com.BelvoBex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio238087.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, whose playlist and services the task reads.
         */
        Audio238087 activity;

        /**
         * Returns a Boolean that is true when any cache entry was changed; the loop stops early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A false isCacheEnabled() treats every cached file as unavailable, so cached
                // flags are cleared.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item, and the playingThis check
                    // guards the current-track step below.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.cached) {
                                    // A flagged entry loses its flag when its file is gone; a
                                    // DOWNLOADED entry without the flag gets the flag if the file
                                    // exists, or goes back to NONE if not.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // QUEUED entries are downloaded when auto-download is on and the
                                // track is cacheable and not live; PLAYING or STREAMING on any row
                                // that is not currently playing becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state it is
                            // left unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are not touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The adapter is redrawn only for a changed, not-cancelled result while the list exists.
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
