/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, whose taps and context-menu choices become intents or calls to a
 * bound playback service and a bound cache service. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the playlist when needed, unbinds the services and
 * unregisters the receivers, so those fields are usable only between the two calls. The playlist
 * is either built at once from resource arrays or loaded and expanded by a separate playlist
 * manager service, whose broadcasts replace the shared playlist field and re-sync it with the
 * playback service. Playback state reaches the screen through broadcasts and a once-a-second seek
 * bar poller. Shuffle and repeat choices are kept in a named preferences file that the mode
 * getters read before the playlist or the service.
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

public class Audio238032 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance of this screen; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean defaultEnabled = true;
    /**
     * Builds the analytics event name by lowercasing a fixed label and adding a suffix, which
     * gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. The title comes first, then in parentheses whichever of
     * year, artist and album are non-empty, joined by commas, then the URI for remote items. With
     * no title, the URI alone is used. The text is passed as the argument of the listening_to
     * string resource, so the result always carries that resource's own words even when the text
     * is empty. Example: title "Song", no year, artist "A", album "B" gives "Song (A, B)".
     */
    private String buildListeningText(AudioItem track) {
        String aboutText = "";
        if (track != null) {
            String trackTitle = track.title;
            // The first value inside the parentheses is the item's year field, read into this
            // variable.
            String trackPerformer = track.year;
            String trackArtist = track.artist;
            String trackAlbum = track.album;

            if (trackTitle != null && trackTitle.length() > 0) {
                aboutText += trackTitle;
                boolean hasPerformer = trackPerformer != null && trackPerformer.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                // Parentheses are added only when at least one of the three values is present, so
                // a lone title never gets an empty "()".
                if (hasPerformer || hasArtist || hasAlbum) {
                    aboutText += " (";
                    // The branches are ordered so that each comma goes only between two present
                    // values. Example: year and album with no artist gives "(1999, B)".
                    if (hasPerformer) {
                        aboutText += trackPerformer;
                        if (hasArtist) {
                            aboutText += ", " + trackArtist;
                        }
                        if (hasAlbum) {
                            aboutText += ", " + trackAlbum;
                        }
                    } else if (hasArtist) {
                        aboutText += trackArtist;
                        if (hasAlbum) {
                            aboutText += ", " + trackAlbum;
                        }
                    } else if (hasAlbum) {
                        aboutText += trackAlbum;
                    }
                    aboutText += ")";
                }

                // Remote items get their URI appended after a separating space; local items never
                // show their URI while they have a title.
                if (track.isRemote()) {
                    if (aboutText.length() > 0) {
                        aboutText += " ";
                    }
                    aboutText += track.uri;
                }
            }
            else {
                // Without a title, the URI becomes the whole text; a null or empty URI leaves the
                // text empty.
                if (track.uri != null && track.uri.length() > 0) {
                    aboutText = track.uri;
                }
            }
        }
        return getString(com.BelvoBex.R.string.listening_to, aboutText);
    }

    /**
     * Read by playerConnection and refreshAdapter to start track 0 once both the service and the
     * playlist exist; each of those paths clears it after acting, and onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Toggled on every titleBlinker tick. The view is shown when this is true before the toggle,
     * so visibility alternates from tick to tick.
     */
    private boolean blinkVisible = false;

    /**
     * Keeps onStart from issuing a second bindService while an earlier bind is still pending;
     * onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * True from cacheConnection's connect callback until a disconnect or until onStop unbinds.
     */
    private boolean cacheBound;

    /**
     * Non-null once the cache service has connected; several context-menu actions call it directly
     * when set and fall back to start intents otherwise.
     */
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference that is unwrapped and cast to the
            // cache service type.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the cache service at its shared cache file, then asks it to load and merge
            // this screen's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238032_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the track-info listener; the audioCacheService field
            // itself is not reset here.
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set when playerConnection connects and cleared in onDestroy; most controls do nothing while
     * it is null.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Re-read from podcast preferences on every onStart.
     */
    private PlayerType audioStreamType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not yet resolved. onCreate replaces it with the default label id, which
     * LabelFormatter.getLabel later takes to produce the app name for share text.
     */
    private int defaultColor = -1;

    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true when the playlist
     * comes from the manager service rather than from the resource arrays, and it survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;

    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;

    /**
     * Sound kind of a parked request: 1 ringtone, 2 notification, 3 alarm. It survives the
     * permission dialogs and the trip to the settings screen, and returns to -1 once the request
     * is settled or dropped.
     */
    private int pendingRequestCode = -1;

    /**
     * Row index of the parked sound request; it is set and cleared together with
     * pendingRequestCode.
     */
    private int pendingPermissionType = -1;

    /**
     * Scroll offset of the track-info dialog. It is saved across recreation and reapplied after
     * the description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * Last extracted toolbar swatch, used as the control bar background.
     */
    private int toolbarColor;

    /**
     * The trackInfo strings hold what dialog 2 shows. showTrackInfo fills them, and they are saved
     * in the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value means a fetch is due or running; it is
     * parcelled in onSaveInstanceState and restored in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * A stream URL for which isNewBadHtml answers false, which makes onPrepareDialog show empty
     * info instead of starting a lookup. It is restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for the manager service to build the playlist; it gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Overwritten by applyToolbarTheme from the toolbar theme or a swatch. It tints the main
     * controls and marks the active shuffle and repeat indicators.
     */
    private int accentColor = -536870913;

    /**
     * Derived from accentColor by applyToolbarTheme and used for inactive indicators.
     */
    private int iconColor = -536870913;

    /**
     * Set when a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate; the adapter it holds is swapped or redrawn whenever the playlist or
     * playback state changes.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True between playerConnection connecting and either a disconnect or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * These flags decide which context-menu and options-menu entries appear; the ringtone entry
     * also needs telephony.
     */
    private boolean showRingtoneMenu = true;

    private boolean showNotificationMenu = true;

    private boolean showAlarmMenu = true;

    private boolean showShareMenu = true;

    private boolean showShareAction = true;

    /**
     * Held from onCreateOptionsMenu so the refresh action view can be expanded or collapsed while
     * the playlist is expanding. It is null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh indication asked for before the menu existed, so onCreateOptionsMenu can
     * show it later; it is also saved across recreation.
     */
    private boolean refreshPending;

    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list behind the adapter. It may be replaced by the manager service's playlist or by the
     * service's own matching playlist, so this screen and the service can end up sharing one
     * object.
     */
    private Playlist playlist;

    private TrackInfoLoader cacheListener;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; playerConnection
     * or refreshAdapter consumes it once.
     */
    private int autoPlayTrackIndex = -1;

    private SeekBar seekBar;

    private ImageButton playButton;

    private TextView blinkingTextView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Last text shown as the track title, saved across recreation and compared with the no-track
     * placeholder to decide when to replace it.
     */
    private String statusText;

    /**
     * Created on the thread that builds the activity, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded when the screen is created.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service instance through a reference that is unwrapped here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar and title reflect the service before the
            // playlist is reconciled below.
            refreshPlaybackUi();

            // A paused service on this playlist restarts the blinking current-time text, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the two lists match, this screen adopts the service's object so both
                    // sides share one current index and one state, and the adapter is pointed at
                    // that object too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent takes precedence over the generic
                // first-track auto-play; both flags are cleared so playback starts only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn now that the service can serve as the last fallback in
            // the mode lookups.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The blinker is started
     * when playback pauses and stopped by stopTitleBlink, which leaves the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkingTextView != null) {
                if (blinkVisible) {
                    blinkingTextView.setVisibility(View.VISIBLE);
                } else {
                    blinkingTextView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after one second only while the service is
     * playing, so after a pause or stop the loop ends after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the service knows no position; the bar still receives -1, which SeekBar
                // clamps to its minimum, and the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(final int pos) {
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A row with no item still gets the sound and share entries, under a generic header, but
        // no track-info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.BelvoBex.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.BelvoBex.R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when hasTelephony reports a phone radio, or when no
        // telephony service is present at all.
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(1, position, 0, com.BelvoBex.R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, com.BelvoBex.R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, com.BelvoBex.R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, com.BelvoBex.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.BelvoBex.R.string.Audio238032_activity_title);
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
        return getResources().getStringArray(com.BelvoBex.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, passing a fixed style
        // name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    saveToFileWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        switch (viewId) {
            case com.BelvoBex.R.id.play:
                if (audioService != null) {
                    // Every press of play hands this screen's playlist to the service, replacing
                    // whatever it held, and resets its start index before sending the play intent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0; with one it is the playlist's
                    // current index, which can be -1 when nothing is selected.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case com.BelvoBex.R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case com.BelvoBex.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.BelvoBex.R.id.prev:
                // While the service plays this playlist, previous and next go through the service;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.BelvoBex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case com.BelvoBex.R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.BelvoBex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case com.BelvoBex.R.id.indicator_shuffle:
                // Shuffle toggles between the two modes; any mode other than sequential switches
                // to sequential. Each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.BelvoBex.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.BelvoBex.R.string.audio_shuffle_is_off));
                }
                break;
            case com.BelvoBex.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.BelvoBex.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.BelvoBex.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.BelvoBex.R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, a notification sound or an alarm. Without system
            // write-settings permission the request is parked and the settings screen is offered
            // first; with it, the storage-permission step runs at once.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        saveToFileWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share builds the same listening text as the options menu, but for the chosen
                // row; an empty text falls back to the app label.
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String savedItemTitle = buildListeningText(currentItem);
                            if (savedItemTitle.length() == 0) {
                                String appName = LabelFormatter.getLabel(this, defaultColor);
                                savedItemTitle = getString(com.BelvoBex.R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, savedItemTitle);
                        } else {
                            Toast.makeText(this, com.BelvoBex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.BelvoBex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                    }
                }
                break;
            // Track info stores the item and shows the progress dialog; onPrepareDialog for dialog
            // 3 then starts the actual fetch.
            case 6:
                if (playlist == null) {
                    return true;
                }
                final AudioItem selectedTrackItem = playlist.getItem(index);
                if (selectedTrackItem != null) {
                    pendingTrackItem = selectedTrackItem;
                    showDialog(3);
                }
                break;
            // Downloads a cacheable, non-live track and hands the cache service a PendingIntent to
            // the playback service's PLAY action, carrying the index, the playlist id, the manager
            // prefix, the title and a pending load intent for the saved playlist file.
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream()) {
                    return true;
                }
                // Fresh request codes from IdGenerator keep each PendingIntent distinct; with
                // equal codes and equal intents the platform would reuse the earlier
                // PendingIntent, because extras are not compared.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String itemTitle = selectedItem.title;
                Intent autoPlayIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                autoPlayIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238032_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    autoPlayIntent.putExtra("com.BelvoBex.extra.TITLE", itemTitle);
                }
                Intent loadIntent = Audio238032_PlaylistManager.createLoadIntent(this, "Audio238032_playlist.json");
                autoPlayIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent,
                        0);
                if (autoPlayPendingIntent != null) {
                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a start intent with the download and auto-play extras.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayPendingIntent);
                    } else {
                        Intent startIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem.uri);
                        startIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                        startIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        startService(startIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, com.BelvoBex.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            // Plain download without auto-play, with the same eligibility checks as group 11.
            case 12:
                if (playlist == null) {
                    return true;
                }
                AudioItem selectedItem2 = playlist.getItem(index);
                if (selectedItem2 == null || !selectedItem2.isCacheable() || selectedItem2.type.isLiveStream()) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(selectedItem2.uri);
                } else {
                    intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.BelvoBex.extra.FROM_URI", selectedItem2.uri);
                    intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only through a bound cache service; when it is not bound, the selection
            // is consumed without effect.
            case 13:
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem selectedItem3 = playlist.getItem(index);
                if (selectedItem3 != null) {
                    audioCacheService.cancelDownload(selectedItem3.uri);
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the row is the current track of the playlist the service is
            // playing; other rows do nothing.
            case 16:
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                if (playingThisPlaylist && playingThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stop follows the same rule as pause: only the current track of the playing playlist
            // is affected.
            case 17:
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean playingThisPlaylist2 = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack2 = playingThisPlaylist2 && playlist.isCurrentIndex(index);
                if (playingThisPlaylist2 && playingThisTrack2) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets the row's stored cache size to 0; if the row is the playing track, playback
            // also seeks to the start. The list redraws only when something changed.
            case 18:
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean cacheChanged = false;
                boolean playingThisPlaylist3 = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack3 = playingThisPlaylist3 && playlist.isCurrentIndex(index);
                if (playingThisPlaylist3 && playingThisTrack3) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                    }
                    cacheChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                    cacheChanged = true;
                }
                if (cacheChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the row's file from the cache, directly or through a DELETE start intent
            // when the cache service is not bound.
            case 19:
                if (playlist == null) {
                    return true;
                }
                final AudioItem item19 = playlist.getItem(index);
                if (item19 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(item19.uri);

                    } else {
                        intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.BelvoBex.extra.FROM_URI", item19.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, early exits included, so the menu event counts as
        // consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.BelvoBex.R.string.Audio238032_activity_title);

        // The controls layout is inflated into the stub before the button lookups below, since
        // those buttons live inside it.
        final ViewStub viewStub = (ViewStub)findViewById(com.BelvoBex.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.BelvoBex.R.layout.music_controls);
            // An inflated id of -1 leaves the inflated view with the id from its own layout.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Buttons are looked up only if not already cached, and this activity becomes their
            // click listener so onClick receives every control.
            playButton = (ImageButton)findViewById(com.BelvoBex.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.BelvoBex.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(com.BelvoBex.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(com.BelvoBex.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final  ImageButton shuffleIndicator = (ImageButton)findViewById(com.BelvoBex.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(com.BelvoBex.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.BelvoBex.R.id.recycler);
        // Rows have a fixed size, so item changes do not force the RecyclerView to re-measure
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as unresolved; on recreation it is resolved again.
        if (defaultColor == -1) {
            defaultColor = LabelFormatter.getDefaultLabelId(this);
        }

        // Restores the track-info, refresh and title state. showingTrackInfo comes straight from
        // the bundle, while hadSavedTrackInfoInstanceState records only whether a fetch was in
        // progress.
        boolean hadSavedTrackInfoInstanceState = false;
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = gettingTrackInfoItem;
            isShowingTrackInfo = gettingTrackInfoItem != null;
            hadSavedTrackInfoInstanceState = isShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the control bar does not flash the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            boolean startRefreshInActionBar = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = startRefreshInActionBar;
            boolean needRefreshInActionBar = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefreshAction = needRefreshInActionBar;
            boolean isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = isExpandable;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A launcher can ask for a track through the AutoPlayTrack extra; it plays once the
            // service binds or the adapter refreshes.
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrackIndex = trackIndex;

            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager service is already loading or expanding, the playlist arrives later by
        // broadcast, so only flags are set here; otherwise the playlist is built from resources at
        // once or a load is started.
        autoPlayPending = false;
        if (Audio238032_PlaylistManager.isLoadingOrExpanding(this)) {
            // On first creation the flags come from the resource arrays; on recreation the
            // restored values stay.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, com.BelvoBex.R.array.Audio238032_track_types, com.BelvoBex.R.array.Audio238032_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // An expansion in progress shows the refresh indicator, or parks the request if the
            // menu does not exist yet.
            if (Audio238032_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, com.BelvoBex.R.array.Audio238032_track_types, com.BelvoBex.R.array.Audio238032_track_files);
            // A non-expandable list is built synchronously from the four resource arrays, with the
            // stored shuffle and repeat modes, and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238032/playlist_26";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        com.BelvoBex.R.array.Audio238032_track_files, com.BelvoBex.R.array.Audio238032_track_titles,
                        com.BelvoBex.R.array.Audio238032_track_descriptions, com.BelvoBex.R.array.Audio238032_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                Playlist playlist = tracksExpander.build();
                this.playlist = playlist;
                refreshAdapter();
            } else {
                needRefreshAction = true;
                // A saved playlist up to one day old (24 × 60 × 60 × 1000 = 86,400,000 ms) is
                // accepted; when the track-info dialog was open or being fetched, 0 is passed
                // instead.
                long maxAgeMillis = showingTrackInfo || hadSavedTrackInfoInstanceState ? 0 : 24 * 60 * 60 * 1000;

                startPlaylistLoad(maxAgeMillis);
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.BelvoBex.R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme take the accent from the toolbar theme rather than from a
        // swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.BelvoBex.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.BelvoBex.R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.BelvoBex.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, cancelling changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        inflater.inflate(com.BelvoBex.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.BelvoBex.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.BelvoBex.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.BelvoBex.R.id.share);
        }

        // refreshMenuItem is captured before showRefreshMenu runs, since that method expands the
        // item only when it is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.BelvoBex.R.id.refresh);
            if (refreshPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.BelvoBex.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.BelvoBex.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case com.BelvoBex.R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.BelvoBex.R.string.no_track))) {
                        listeningTo = getString(com.BelvoBex.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    String appName = LabelFormatter.getLabel(this, defaultColor);
                    listeningTo = getString(com.BelvoBex.R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            case com.BelvoBex.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.BelvoBex.R.id.goto_current_track:
                // This entry always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, com.BelvoBex.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle picks set result to false, so the final line also passes them to the
            // superclass; unlike the control-bar buttons they show no toast.
            case com.BelvoBex.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case com.BelvoBex.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.BelvoBex.R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll the
                // rebuilt list back to it.
                saveListPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case com.BelvoBex.R.id.repeat_mode_off:
                // Repeat picks apply only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case com.BelvoBex.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case com.BelvoBex.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true without calling the superclass; those with result false fall
        // through to it.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When info is not being shown or the view was never inflated, the dialog keeps its
            // earlier contents.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.title_text);
            if (titleView != null) {
                // A missing title shows a placeholder string instead of a blank line.
                String titleToSet = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.BelvoBex.R.string.track_has_no_title);
                titleView.setText(titleToSet);
            }

            View heading = trackInfoView.findViewById(com.BelvoBex.R.id.artist_heading);
            View line = trackInfoView.findViewById(com.BelvoBex.R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.artist_text);
            // Artist, album, year, stream status and description follow the same pattern: a
            // non-empty value shows its three views, and an empty or null one hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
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

            heading = trackInfoView.findViewById(com.BelvoBex.R.id.album_heading);
            line = trackInfoView.findViewById(com.BelvoBex.R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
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

            heading = trackInfoView.findViewById(com.BelvoBex.R.id.year_heading);
            line = trackInfoView.findViewById(com.BelvoBex.R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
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

            heading = trackInfoView.findViewById(com.BelvoBex.R.id.shoutcast_heading);
            line = trackInfoView.findViewById(com.BelvoBex.R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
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

            heading = trackInfoView.findViewById(com.BelvoBex.R.id.description_heading);
            line = trackInfoView.findViewById(com.BelvoBex.R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(com.BelvoBex.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to the content height at call time.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.BelvoBex.R.id.scrollview);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else  if (id == 3) {

            final AudioItem itemToGetInfo = pendingTrackItem;
            // With no item to fetch, a runnable is posted to the main handler and no task starts.
            if (itemToGetInfo == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Audio238032$19(this));
                }
                return;
            }

            // Live streams get a stream-info task unless the URL is the one recorded in
            // lastBadHtml, in which case empty info is shown directly.
            if (itemToGetInfo.type.isLiveStream()) {
                if (isNewBadHtml(itemToGetInfo.uri)) {
                    pendingTrackItem = itemToGetInfo;
                    final StreamInfoTask2.Listener loader = new Audio238032$16(this, itemToGetInfo);
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(loader);
                    pendingTask = streamInfoTask;
                    final String[] params = { itemToGetInfo.uri };
                    streamInfoTask.execute(params);
                } else {
                    showTrackInfo(itemToGetInfo, TrackInfo2.empty());
                }
            } else {
                pendingTrackItem = itemToGetInfo;
                final TrackInfoCallback loader = new Audio238032$17(this, itemToGetInfo);
                // Asset tracks are opened from the playlist folder, or from the built-in folder
                // when there is no playlist, and read by an asset task; other tracks go to a
                // stream-info task by URI.
                if (itemToGetInfo.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(loader);
                    pendingTask = assetInfoTask;
                    try {
                        String dataUrl = itemToGetInfo.uri;
                        String filesFolder = playlist != null ? playlist.folder : "Audio238032/playlist_26";
                        if (filesFolder != null && !"".equals(filesFolder)) {
                            // Example: folder "Audio238032/playlist_26" and URI "a.mp3" open
                            // "Audio238032/playlist_26/a.mp3"; an empty folder leaves the URI
                            // unchanged.
                            dataUrl = filesFolder + "/" + dataUrl;
                        }
                        AssetFileDescriptor[] fds = new AssetFileDescriptor[] { getAssets().openFd(dataUrl) };
                        assetInfoTask.execute(fds);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mainHandler != null) {
                            mainHandler.post(new Audio238032$18(this, itemToGetInfo));
                        }
                    }
                } else {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(loader);
                    pendingTask = streamInfoTask;
                    String[] params = { itemToGetInfo.uri };
                    streamInfoTask.execute(params);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(com.BelvoBex.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int subItemResId = isSequential ? com.BelvoBex.R.id.shuffle_mode_off : com.BelvoBex.R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subItemResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(com.BelvoBex.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting choice, so the off entry is checked unless the switch picks
                // another.
                int subItemResId = com.BelvoBex.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subItemResId = com.BelvoBex.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemResId = com.BelvoBex.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemResId = com.BelvoBex.R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.BelvoBex.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        audioStreamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the playback service if it is not running; the START action
            // and player type travel with the bind intent.
            Intent startIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, text, position, track and error broadcasts.
        // Registration goes through the local broadcast manager, so only senders inside this
        // process reach it.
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

        // The ringtone receiver is registered for the ringtone service's success and error
        // broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager receiver gets the load, not-loaded, save, expand and error broadcasts for
        // this screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelvoBex.Audio238032.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio238032_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound so the next onStart binds again.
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView cleared, the next refreshPlaybackUi replaces the title with the
        // service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarTheme) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(com.BelvoBex.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTheme);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.BelvoBex.R.layout.audio_main);
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL is never new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the given cache file name resolves to an existing file.
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Selects the row, hands the whole playlist to the service and asks it to play that index. The
     * row must exist in the adapter and the service must be bound; otherwise only the selection
     * changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes refreshPlaybackUi take the service's now-playing
        // text for the new track.
        trackTitleView = null;

        // When not bound, the play intent doubles as the bind intent so the UI catches up once the
        // connection arrives.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls back to the saved row, then
     * runs any pending auto-play. A requested track plays only if the service is stopped, or
     * paused on a different playlist, so it never interrupts this playlist's paused track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.BelvoBex.R.layout.audio_list_row_audio238032));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean serviceIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The intent's track request is consumed whether or not it played.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Both auto-play paths reach this line, so the generic auto-play is cleared once the
            // service and playlist both exist.
            autoPlayPending = false;
        }
    }

    /**
     * Parks the request and asks the user to open the system write-settings page for this app. Yes
     * launches it with request code 50; no, any other button or a cancel drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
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
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };
        String message = getString(com.BelvoBex.R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second permission step, for external storage writes. If permission is missing, it shows a
     * rationale dialog when the platform advises one and otherwise requests at once, using the
     * sound kind as request code; the answer arrives in onRequestPermissionsResult. If permission
     * is held, it applies the sound immediately and clears the parked request.
     */
    private void saveToFileWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio238032.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                String message = getString(com.BelvoBex.R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes other than 1 to 3 fall through without action, and the parked request
            // is still cleared.
            int streamType = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    streamType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOrSound(index, streamType);
                    break;
                case 2:
                    streamType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOrSound(index, streamType);
                    break;
                case 3:
                    streamType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOrSound(index, streamType);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService with the playlist folder and sound type after
     * checking for mounted external storage, a valid row, a non-live item and, for ringtones, a
     * phone radio; each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
            String message = getString(com.BelvoBex.R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    String message = getString(com.BelvoBex.R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.BelvoBex.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, com.BelvoBex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.BelvoBex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
     * ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.BelvoBex.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.BelvoBex.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.BelvoBex.R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Stops blinking and leaves the time text visible, so a stop that lands between ticks never
     * leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && blinkingTextView != null) {
            titleBlinker.stop();
            blinkingTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text in statusText even when no view is found, so it can be saved and restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.BelvoBex.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With -1, the accent becomes the text color of the toolbar theme attribute and stays
     * unchanged if the attribute is missing; otherwise the swatch is the accent. The icon color is
     * then derived from the accent through the same theme and tints the indicators, while the
     * accent tints the buttons and time labels.
     */
    private void applyToolbarTheme(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, com.BelvoBex.R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = swatchRgb;
            }
        } else {
            accentColor = swatchRgb;
        }

        iconColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, com.BelvoBex.R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(com.BelvoBex.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.BelvoBex.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.BelvoBex.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(com.BelvoBex.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(com.BelvoBex.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.BelvoBex.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.BelvoBex.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.BelvoBex.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(com.BelvoBex.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The total-time view is looked up lazily and cached; unlike the title view and seek bar,
     * onStop does not drop it.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.BelvoBex.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The current-time view is the same view the title blinker toggles, so it is cached in
     * blinkingTextView.
     */
    private void setCurrentTimeText(String timeString) {
        if (blinkingTextView == null) {
            blinkingTextView = (TextView) findViewById(com.BelvoBex.R.id.time_current);
        }
        if (blinkingTextView != null) {
            blinkingTextView.setText(timeString);
        }
    }

    /**
     * Seeds the manager with an automatic playlist carrying the folder, the modes and the owner
     * class, then asks it to expand from the four resource arrays and save the result to the JSON
     * file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * indicator runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.BelvoBex.Audio238032.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238032_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238032/playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238032_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", com.BelvoBex.R.array.Audio238032_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", com.BelvoBex.R.array.Audio238032_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.BelvoBex.R.array.Audio238032_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.BelvoBex.R.array.Audio238032_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238032_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Asks the manager to load the saved playlist file with an age limit in milliseconds; the
     * reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a fresh expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio238032.PlaylistManager.action.LOAD", null,
                this, Audio238032_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238032_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio238032.PlaylistManager.action.SAVE", null,
                this, Audio238032_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238032_playlist.json");
        Audio238032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only when the service holds a different object that matches the new list is the index
        // reconciled: first the service's own index if it names the same item in the new list,
        // then the current item's position by identity, then by URI. Example: the service is at
        // index 4 on track X and the new list has X at 2; index 4 holds another item, so indexOf
        // finds 2 and the new list selects 2.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.equals(playlist)) {
                // A service playlist that does not match the new list is left alone, and the
                // method returns before handing it over.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1 || !newPlaylist.isValidIndex(position) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        position = newPlaylist.indexOf(currentItem);
                        if (position == -1) {
                            position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }
            // The new list takes the service's playback state whenever the service had any
            // playlist.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Before API 23 there is no runtime write-settings gate, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service holds a playlist that isSameAs reports as matching this screen's,
     * whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the control bar from the service. When this playlist is not loaded there, it resets
     * the bar, times and title and stops blinking; otherwise it sets the bar's range and progress
     * from the duration and position, starts the poller while playing and installs a seek
     * listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(com.BelvoBex.R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.BelvoBex.R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        int currentPosition = 0;
        if (audioService.hasTrack()) {
            int totalTime = audioService.getDuration();
            seekBar.setMax(totalTime);
            // The title is replaced only if no title view is cached, no text is stored or the
            // no-track placeholder is showing, so a status or error message already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(com.BelvoBex.R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            totalTime = audioService.getDuration();
            String totalString = "0:00";
            if (totalTime != -1) {
                totalString = TimeFormatter.format(totalTime);
            }
            setTotalTimeText(totalString);
            if (audioService.isPlaying()) {
                // The poller's first tick comes after one second and then keeps itself going while
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by the poller or by broadcasts arrives with
                // fromUser false and is ignored.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.BelvoBex.R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (showPause) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.BelvoBex.R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.VISIBLE;
            if (showPause) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stores 0 when no row is fully visible. The current index and playback state are saved only
     * when a playlist exists; restoreListPosition reads back just the row.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            String playerState = playlist.playbackState.name();
            editor.putString("playerState", playerState);
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
        }
        editor.commit();
    }

    /**
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sequential draws the plain icon in the icon color; shuffle keeps the current drawable and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(com.BelvoBex.R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent, ALL_TRACKS the plain icon in the accent,
     * and OFF the plain icon in the icon color. In ALL_TRACKS the second setColorFilter call
     * replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(com.BelvoBex.R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.BelvoBex.R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on both the local and the service playlist and shuffles them. The service list
     * is shuffled only if its order differs from the local one, so a shared or same-ordered list
     * is not shuffled twice. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads first, and a toast is shown if a status text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores
     * REPEAT_MODE for getRepeatMode and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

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
     * Yes and no share one listener, which tells them apart by the button constant; dismissing the
     * dialog runs the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending fetch, then on the main handler removes the progress dialog and fills the
     * trackInfo fields: the item title, plus the stream's song title when known, and a status,
     * listener and bitrate block for stream info. Artist, album and year are always blank here,
     * and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (null == mainHandler) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String shoutcastInfo = "";
                String newLine = System.getProperty("line.separator");

                // TrackInfo2.empty() is compared by reference, so only that exact instance counts
                // as having no info.
                if (info != null && info != TrackInfo2.empty()) {
                    String title = info.getSongTitle();
                    // Example: item title "Radio" and song "Tune" give "Radio", two line
                    // separators, then "Tune".
                    if (title.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero status is shown as online and zero as offline.
                    shoutcastInfo = getString(info.status != 0 ? com.BelvoBex.R.string.metadata_status_online : com.BelvoBex.R.string.metadata_status_offline) + newLine;
                    shoutcastInfo += getString(com.BelvoBex.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                    shoutcastInfo += getString(com.BelvoBex.R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                    shoutcastInfo += getString(com.BelvoBex.R.string.metadata_max_listeners, info.maxListeners) + newLine;
                    shoutcastInfo += getString(com.BelvoBex.R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the
                // view only while it is true.
                showingTrackInfo = true;

                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Expands the refresh action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a menu created later shows no refresh.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences file that holds the list
     * position; shuffle and repeat modes live here.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; the playlist, then the service, then OFF are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String repeatMode = sharedPreferences.getString("REPEAT_MODE", defaultName);
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    /**
     * A missing key defaults to SEQUENTIAL, with the same valueOf rule as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleMode = sharedPreferences.getString("PLAYLIST_MODE", defaultName);
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return null;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the control bar, but only while the service plays this
     * screen's playlist; broadcasts are dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusMessage;
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the position and shows play; the title is blanked unless it
                    // already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.BelvoBex.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(com.BelvoBex.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's title and the pause button at once, before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rebuilds the whole bar, which also restarts the poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                            break;
                        }
                        break;
                }
                // Every state change redraws the rows so their indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder; a text arriving while the
                // service is stopped is blanked unless the placeholder is showing, matching the
                // Stopped handling.
                statusMessage = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (statusMessage == null || statusMessage.length() == 0) {
                    statusMessage = getString(com.BelvoBex.R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(com.BelvoBex.R.string.no_track))) {
                            statusMessage = "";
                        }
                    }
                }
                setTrackTitle(statusMessage);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves it
                // unchanged.
                statusMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what is playing,
     * walking every playlist row on a background thread; onPostExecute redraws the list if any
     * record changed. The activity field is dereferenced without a check, so it must be set before
     * execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio238032 activity;

        @Override
        protected Object doInBackground(Object[] voids) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, rows are compared against AudioItem.empty()
                // instead of the service's current item.
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                // isCancelled is checked on every row, so onStop can end the walk partway.
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                        continue;
                    }
                    String trackUrl = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentItem);
                    if (activity.audioCacheService.containsItem(trackUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                        // A cached flag whose file is gone, or any cached flag while caching is
                        // disabled, is cleared. A DOWNLOADED record is flagged cached if its file
                        // exists and reset to NONE otherwise.
                        if (cacheItem.cached) {
                            boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(trackUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists) {
                                activity.audioCacheService.setItemFlag(trackUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are downloaded now when auto-download is on, but only
                        // cacheable non-live ones; PLAYING or STREAMING marks on rows that are not
                        // the current track become STOPPED.
                        if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!playingThisPlaylist || !isCurrentTrack) {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's record then takes the live state: STREAMING or PLAYING
                    // while playing, PAUSED while paused.
                    if (playingThisPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the file checks run; play states are not
                // touched.
                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                        continue;
                    }
                    String trackUrl = item.uri;
                    if (activity.audioCacheService.containsItem(trackUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                        if (cacheItem.cached) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                // continue skips the changed flag for rows whose records already
                                // match their files.
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(trackUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(trackUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task never touches the list.
            if (isCancelled()) {
                return;
            }
            // The result is the changed flag, boxed as Boolean by doInBackground.
            boolean positionChanged = (Boolean) o;
            if (positionChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the manager service: a loaded or expanded playlist replaces the local one, takes
     * the stored modes, is synced with the service and shown; a failed load starts an expand, and
     * an expand error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;

                // The service counts as playing this playlist if it has none yet or holds a
                // matching one, judged against the old local playlist before it is replaced.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio238032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The modes are read before the swap, so the stored preferences, not the
                    // loaded file, decide shuffle and repeat.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        // The service then receives the new object so both sides share it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to a full expand from the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio238032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator stops whether or not the manager had a playlist.
                hideRefreshMenu();
            } else if ("com.BelvoBex.Audio238032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio238032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
