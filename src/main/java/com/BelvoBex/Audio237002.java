/*
 * Runs a music screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, plus a bound AudioCacheService for downloads. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio237002_PlaylistManager. The
 * manager's replies arrive as local broadcasts in PlaylistManagerReceiver, which swaps in the new
 * list and hands it to the service through syncServicePlaylist. State, position and now-playing
 * text come back through AudioServiceReceiver and the one-second progressUpdater; the receiver
 * ignores them unless the service plays the displayed playlist. Services are bound and receivers
 * registered in onStart and released in onStop, and audioService and audioCacheService stay null
 * until their connections report in. Context-menu actions cover track info dialogs, sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm sound after a chain of
 * permission steps.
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
 * This Activity displays and plays audio items.
 */
public class Audio237002 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three request types serve as the Android permission request codes passed to
     * requestPermissions and also as the context-menu group ids added in onCreateItemContextMenu.
     * Both onContextItemSelected cases 1 to 3 and onRequestPermissionsResult dispatch on these
     * same values, so changing one value changes all three paths.
     */
    private static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_TYPE_ALARM_SOUND = 3;

    private static boolean disablePlugins = true;

    /* Used to obtain information that drive different app behaviors. */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /* Used by state maintenance: */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key under which lastBadHtml is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * True when the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu expands the refresh action later while this is still set, and
     * hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is read from the live dialog in
     * onSaveInstanceState and reapplied in onPrepareDialog after layout; showTrackInfo resets it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved into
     * the bundle, so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared against a live stream's URI in isNewStatusText. It is volatile, so a write from any
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    private String statusText;
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when playerConnection reports the service and null before that, so every use below
     * checks it or goes through isPlayingDisplayedPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * When set, refreshAdapter and the service connection start track 0 once both a playlist and
     * the service exist, then clear it.
     */
    private boolean pendingListRefresh;
    private boolean retainingConfig;

    /**
     * 0xFFFFFFFF is the int -1 in two's complement, so the check in onCreate replaces it with
     * LabelFormatter.getDefaultLabelId. The result is later passed to LabelFormatter.getLabel for
     * the fallback share text.
     */
    int defaultColor = 0xFFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ringtone request type and playlist position, remembered across the asynchronous permission
     * dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoTask trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int controlsBackgroundColor;
    /**
     * Tint for the play, pause, prev and next buttons and the time labels. applyToolbarColor
     * overwrites it with the theme or palette color, and the shuffle and repeat indicators use it
     * when their mode is on.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Icon tint that ThemeUtils.getIconColor derives from accentColor. The shuffle and repeat
     * indicators use it when their mode is off.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only once playerConnection reports the service, while bindRequested
     * turns true as soon as bindService is called. onStart checks both, so a second bind is not
     * issued while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the paused-time blink; each progressBlinker tick flips it.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;

    private boolean hasWriteSettingsPermission() {
        boolean permission;

        // Before Android 6.0 (API 23) the settings permission is granted at install time, so only
        // newer versions need Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            permission = true;
        }
        return permission;
    }

    private boolean deviceSupportsRingtoneMenuItem() {
        boolean supported;
        // If no TelephonyManager can be obtained, the device is assumed to have a phone. Otherwise
        // any phone type other than PHONE_TYPE_NONE counts, so a device without telephony reports
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            supported = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            supported = true;
        }
        return supported;
    }

    /**
     * Indicates whether the playlist being played is the same as the one currently on display.
     * @return True if the playlist being played is the same as the one on display, false otherwise.
     */
    private boolean isPlayingDisplayedPlaylist() {
        // Both sides must be non-null, so this is false while the service has not connected or no
        // playlist has been built. The comparison uses Playlist.isSameAs, not reference equality.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        // setRingtoneOf checks this before anything else and shows an error naming the ringtone
        // type when storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager constants have a display name; any other value
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The type and position are stored before the dialog opens because the answer arrives
        // later. It comes either in the button callback here or, after the settings screen, in
        // onActivityResult with request code 50.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* Ask user to set apps permissions manually. */
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The settings screen opens for this app's own package, so the
                                // user can grant the modify-system-settings permission. Request
                                // code 50 is the one onActivityResult waits for.
                                permissionIntent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or pressing any other button clears the pending
                                // request, so a later onActivityResult cannot act on stale values.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button id passed to
        // onClick. Dismissing with Back goes to the separate cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.yes, clickListener).
                setNegativeButton(android.R.string.no, clickListener).
                setOnCancelListener(cancelListener).
                create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When the service is playing the displayed playlist, only the pause button is shown. In
        // every other case, including playback of another playlist, only play is shown.
        // forceHidden true hides play and reveals pause.
        boolean forceHidden = playing && isPlayingDisplayedPlaylist();

        // Button references are looked up on first use and cached; a view absent from the layout
        // leaves that button untouched.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!forceHidden) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!forceHidden) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewStatusText(String statusText) {
        // True for any non-null text that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null text counts as new. For a live stream this decides whether
        // onPrepareDialog fetches metadata or shows an empty result.
        return (statusText != null) && (!statusText.equals(lastBadHtml));
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is created once and reused, so a new message replaces the one on
            // screen instead of queueing behind it. Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /* Builds the name of the playback analytics event. */
    private static String sendPlaybackEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Reads the parent activities list from the string arrays (XML). Used to support multiple flavors.
     *
     * @return an array of strings containing the parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts, then appends the URI for
        // remote items; with no title it falls back to the URI alone. Example: title "Song", album
        // "A", no artist, year "1999" and a remote URI u give "Song (A, 1999) u", which is then
        // placed into the listening_to string. A null item yields listening_to with an empty
        // string.
        String nowPlayingText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album;
                String artist;
                String year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                nowPlayingText = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part is added only when at least one field is present. A ", "
                // prefix goes only before a field that follows one already written, so artist "B"
                // alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Remote items always get their URI appended after a space, so shared text carries
                // the address even when the metadata is complete.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setRingtoneOf(final int trackIndex, final int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream and, for the ringtone type only, a phone present. The first failing check shows
        // its own long toast, and nothing is started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        /* A ringtone can only be set on devices that have a phone. */
                        if (deviceSupportsRingtoneMenuItem() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast to SetRingtoneReceiver.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);

                            msgIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", track);
                            msgIntent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // The label is looked up on first use and cached; if the view is absent, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void stopProgressBlink() {
        // Stopping the blinker also forces the label visible; otherwise it could stay in the
        // hidden phase of the blink.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText mirrors the title even when the view is absent, because updatePlayerUi, the
        // Stopped and now-playing broadcast handling and onSaveInstanceState all read it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, startProgressWhenReady records the request so
        // onCreateOptionsMenu can expand it once the menu is built. If the item exists, it is
        // expanded now and the flag is cleared.
        boolean actionHidden = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            actionHidden = false;
        }
        startProgressWhenReady = actionHidden;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // Resets the bar and the elapsed label to zero; the total-time label keeps its text.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        // Reads both modes through the preference fallbacks and repaints the two indicator
        // buttons.
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not yet bound or the name is null or empty. Otherwise
        // the service resolves the name to a path and the file is checked on disk; CacheSyncTask
        // calls this from its background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Scrolls the list to the position saved in the preferences.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to position 0 when nothing was saved. The index comes from saveListScroll
            // in the activity's own preferences file, separate from the mode file of getPrefs.
            int visibleIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    /**
     * Saves preferences that will make it easier to restore the state of the list when the activity
     * restarts or the user restarts the app.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topVisibleIndex == -1) {
                topVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, topVisibleIndex);
                    // The playback state name and current index are stored alongside the scroll
                    // position; restoreListScroll reads only the scroll index.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, which any component opening the same
        // name shares. List scroll uses the activity-private getPreferences file instead.
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved REPEAT_MODE field from the preferences file, defaulting to "OFF".
     *
     * @return The current RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF. Enum.valueOf throws IllegalArgumentException if the stored
        // text is not a RepeatMode constant name; setRepeatMode writes only name() values.
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            /* Default value is always OFF. */
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Loads the saved PLAYLIST_MODE field from the SharedPreferences file, defaulting to "SEQUENTIAL".
     *
     * @return The current playlist mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // A missing key yields SEQUENTIAL, and as with repeat mode, a stored text that is not
            // a ShuffleMode constant name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Returns the repeat mode stored in preferences. If none could be read, falls back to the
     * mode of the playlist in memory, then to that of the playback service, and finally to OFF.
     *
     * @return The mode.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadRepeatMode();

        // A missing key already yields OFF, so these fallbacks are reached only when no
        // preferences object was obtained. Example: with preferences unavailable and a playlist
        // shown, the playlist's repeatMode wins over the service's.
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
     * Returns the shuffle mode stored in preferences. If none could be read, falls back to the
     * mode of the playlist in memory, then to that of the playback service, and finally to SEQUENTIAL.
     *
     * @return The mode.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        // Same order as for repeat mode: displayed playlist, then service, then SEQUENTIAL, used
        // only when no preferences object was obtained.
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

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as item-click and context-menu
            // listener; later calls only swap its playlist. Restoring scroll afterwards
            // repositions the list on the new data.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this,
                        playlist, com.BelvoBex.R.layout.audio_list_row_audio237002));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if ((playlist != null) && (audioService != null)) {
                // An AutoPlayTrack index from the launching intent takes priority over
                // pendingListRefresh. Both are consumed here, so each fires at most once. Nothing
                // happens while the playlist or the service is null, and the service connection
                // repeats this check.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Playback is started only if the service is stopped, or if it is paused on
                    // some other playlist; a service paused on this same playlist is left alone so
                    // its position is kept.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                } else if (pendingListRefresh) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    pendingListRefresh = false;
                }
            }
        }
    }

    /**
     * The manager is asked to load the JSON file named here and replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAgeMillis goes out as the MAX_AGE_MILLISECS extra; callers pass
     * 86,400,000 ms, which is 24 hours, or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        /* Start background service to load playlist. */
        Intent loadMsgIntent = new Intent("com.BelvoBex.Audio237002.PlaylistManager.action.LOAD", null,
                this, Audio237002_PlaylistManager.class);

        loadMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237002_playlist.json");
        loadMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadMsgIntent);
    }

    private void startPlaylistExpand() {
        // Start background service to expand playlist
        Intent expandMsgIntent = new Intent("com.BelvoBex.Audio237002.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237002_PlaylistManager.class);
        // A new playlist carrying the current modes, the fixed asset folder and this class as
        // owner is handed to the manager through setCurrentPlaylist before the EXPAND request
        // starts. The request names the four resource arrays by id. PlaylistManagerReceiver
        // handles the PLAYLIST_EXPANDED or ERROR reply.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio237002/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio237002_PlaylistManager.setCurrentPlaylist(expander.build());
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237002_track_files);
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237002_track_titles);
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237002_track_descriptions);
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237002_track_types);
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237002_playlist.json");
        expandMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandMsgIntent);
        // The spinner stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void savePlaylist() {
        /* Start background service to save playlist. */
        Intent saveMsgIntent = new Intent("com.BelvoBex.Audio237002.PlaylistManager.action.SAVE", null,
                this, Audio237002_PlaylistManager.class);

        saveMsgIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237002_playlist.json");
        // The displayed playlist is handed over through the static setter before the SAVE intent
        // is sent, so the intent carries only the file name.
        Audio237002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveMsgIntent);
    }

    /**
     * Hands the given playlist to the playback service, keeping the current track if the service
     * is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Example: the service plays item X at index 3 of its copy, and the reloaded list
            // holds X at index 5. Index 3 fails the areSame test, indexOf finds 5, and the new
            // list's current index becomes 5. If neither the item nor its URI is found, the index
            // is -1 and the current index is left unchanged.
            Playlist playlistCopy = audioService.getPlaylist();

            if (playlistCopy != null) {
                Playlist.checkConsistency();
                // When the service already holds an equal playlist, index matching is skipped.
                // When it holds one that is not the same as newPlaylist, the method returns and
                // the service keeps its own playlist untouched.
                if (!playlistCopy.equals(playlist)) {
                    if (!playlistCopy.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index and keeps it only if it is valid in
                    // newPlaylist and points at the item the service is playing.
                    int index = playlistCopy.getCurrentIndex();

                    if ((index == -1) || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show the
                // playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist. startIndex is reset to 0 each time
            // the service gets a list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237002_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated view keeps the id
        // its own layout gives it, and if inflation returns null the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control button is wired to this activity's onClick, which dispatches on the view
        // id. Any button absent from the layout is skipped.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items do not change its own size,
        // so it can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Because 0xFFFFFFFF equals -1 as an int, this branch always runs on creation and loads
        // the default label id.
        if (defaultColor == -1) {
            defaultColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean trackInfoPending;

        // Restores the track-info state. trackInfoPending becomes true if the dialog was showing
        // or a lookup was in progress, and it feeds the max age chosen for the playlist load
        // below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra, -1 when absent, names the row to start once the playlist
            // and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingListRefresh = false;

        // There are three start paths. When no load is running, an expandable playlist goes to the
        // manager, and any other playlist is built synchronously from the resource arrays and
        // shown at once. When a load is already running, the activity waits for its broadcast and
        // only restores the refresh flags and spinner.
        if (!Audio237002_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237002_track_types,
                    R.array.Audio237002_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /* Reload a fresh playlist unless track info is being restored. */
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio237002/playlist_14";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio237002_track_files,
                        R.array.Audio237002_track_titles, R.array.Audio237002_track_descriptions,
                        R.array.Audio237002_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; only a fresh start recomputes them
            // here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237002_track_types, R.array.Audio237002_track_files);
            }
            if (Audio237002_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the color from the toolbar theme until a palette color
        // arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // callback does not bind again; playTrackAt also binds when needed.
            bindRequested = true;

            final Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter b;

        // Each receiver is created and registered only if absent, and onStop unregisters and nulls
        // it, so registrations stay balanced across start and stop cycles. The action names must
        // match what the audio service, SetRingtoneService and the playlist manager broadcast
        // locally.
        if (audioServiceReceiver == null) {
            b = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            b.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            b.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            b.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            b.addAction("com.BelvoBex.broadcast.ERROR");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, b);
            }
        }
        if (setRingtoneReceiver == null) {
            b = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            b.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, b);
            }
        }
        if (playlistManagerReceiver == null) {
            b = new IntentFilter("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            b.addAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            b.addAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            b.addAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            b.addAction("com.BelvoBex.Audio237002.PlaylistManager.broadcast.ERROR");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, b);
            }
        }

        // Refreshes the controls now. If the service has not connected yet, this shows the
        // no-track state until playerConnection calls it again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio237002_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the cache sync loop stop at its next isCancelled check, and
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBound and bindRequested are reset together so the next onStart binds again.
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView and seekBar are dropped so they are looked up again next time. The
        // spinner is collapsed and the blink stopped because the broadcasts that drive them are no
        // longer received.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopProgressBlink();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause so restoreListScroll can
        // return to them.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and forgotten before the activity goes away.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. It runs on
     * start, on connection, after play requests, after a playlist load and on Playing broadcasts.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, which also restores the reference that
        // onStop cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays the displayed playlist. Otherwise
            // they show the disabled no-track state, and the list is redrawn.
            if ((audioService != null) && isPlayingDisplayedPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration;
                    int currentPosition;

                    duration = audioService.getDuration();
                    // The bar's range is the track duration in the same units as getPosition, so
                    // progress maps directly to the value passed to seekTo.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when nothing useful is shown yet,
                    // so text set by a broadcast, such as an error message, is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, which reschedules
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags count, and they
                // seek only when the displayed playlist is the one playing, but the elapsed label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingDisplayedPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        /* Do nothing. */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        /* Do nothing. */
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int musicControlsColor, int toolbarColor) {
        // -1 means no controls color was supplied, so the background is left unchanged.
        if (musicControlsColor != -1) {
            controlsBackgroundColor = musicControlsColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    private void applyToolbarColor(int color) {
        // A -1 argument takes the text color of the toolbar theme and leaves accentColor unchanged
        // when the theme attribute is not set; any other value becomes the accent directly.
        // toolbarColor starts as the accent and is replaced by the theme's icon color derived from
        // it.
        if (color == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        toolbarColor = accentColor;

        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            toolbarColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
        }
        // Transport buttons and time labels take the accent. The shuffle and repeat indicators
        // take toolbarColor here, and their update methods re-tint them by mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown in the toolbar with a share icon;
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
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // handled is passed as false to the base class's own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // Repeat options need a displayed playlist to count as handled. Shuffle options are
        // applied even without one, since setShuffleMode accepts a null playlist, and fall through
        // to the base class.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the expansion rebuilds the list.
            saveListScroll();
            startPlaylistExpand();
            sendPlaybackEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, com.BelvoBex.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String messageText = "";

            // The share text prefers the service's now-playing text plus, for a remote item, its
            // URI. Failing that, it describes the displayed playlist's current item, and failing
            // both it names the default label. Example: now-playing "Song" and a remote item at
            // URI u give listening_to("Song") followed by " " and u.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
                    messageText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                messageText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
            }
            Intent sendIntent = new Intent();

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop is sent as a service intent with the action name the service supplies.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track details from the trackInfo fields; dialog 3 is the indeterminate
        // progress shown while a lookup runs.
        switch (id) {
            case 2:
                LayoutInflater dialogInflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = dialogInflater.inflate(com.BelvoBex.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(com.BelvoBex.R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, forgets the item and
                        // discards the managed dialog, so the next showDialog(3) builds a fresh
                        // one.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each field group, made of heading, divider line and text, is shown only for a
                // non-empty value and hidden otherwise. An empty title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title;

                    title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            /* Restores the scroll position once the view has been laid out. */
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog is what starts the lookup for
                // pendingTrackInfoItem. Each showDialog(3) launches one task and stores it in
                // pendingTrackInfoTask so it can be cancelled.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream, metadata is fetched only when its URI differs from
                        // lastBadHtml. Otherwise showTrackInfo runs at once with the empty result,
                        // which fillStreamTrackInfo renders as title and description only.
                        if (isNewStatusText(item.uri)) {
                            // Fetch the metadata
                            pendingTrackInfoItem = item;

                            StreamInfoTask2.Listener callback;

                            callback = new Audio237002TrackInfoDownloadListener(this, item);
                            StreamInfoTask2 streamInfoTask;

                            pendingTrackInfoTask = streamInfoTask = new StreamInfoTask2(callback);
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback;

                        callback = new TrackInfoLoadCallback(this, item);

                        // Asset tracks are read through an AssetFileDescriptor. The path joins the
                        // playlist's folder, or the fixed folder when no playlist exists, with the
                        // item's URI; for example "x.mp3" becomes "Audio237002/playlist_14/x.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTrackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio237002/playlist_14";

                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                /* Could not retrieve information for asset file. */
                                e.printStackTrace();
                                // If the asset cannot be opened, the fallback task is posted to
                                // the main handler instead of running inside onPrepareDialog.
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio237002TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            // Other tracks are fetched by URI through StreamInfoTask with the same
                            // callback.
                            StreamInfoTask streamInfoTask;

                            pendingTrackInfoTask = streamInfoTask = new StreamInfoTask(callback);
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the error task is posted.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio237002TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                /* Do nothing. */
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // On return from the settings screen, a stored ringtone request moves on to the
                // storage permission step only if the permission is now granted and both pending
                // values are set; otherwise it is dropped.
                if (hasWriteSettingsPermission()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks the off item, and any other shuffle mode checks the on item.
                Playlist.ShuffleMode isShuffleMode = getShuffleModeOrDefault();
                MenuItem isShuffleSubItem = null;

                if (isShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    isShuffleSubItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    if (isShuffleSubItem != null) {
                        isShuffleSubItem.setChecked(true);
                    }
                } else {
                    isShuffleSubItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    if (isShuffleSubItem != null) {
                        isShuffleSubItem.setChecked(true);
                    }
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // Starts at the off item, so any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks it.
                int subItemId = R.id.repeat_mode_off;
                MenuItem repeatSubItem = null;

                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        /* Do nothing. */
                        break;
                }
                repeatSubItem = repeatSubMenu.findItem(subItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TYPE_RINGTONE: {
                // An empty grantResults array means the request was interrupted and is treated as
                // a denial. The track index comes from pendingTrackIndex because the request code
                // carries only the type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here. A manager status of EXPANDED starts a new
        // expansion, SAVED starts a load with the 86,400,000 ms (24-hour) max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus managerStatus = Audio237002_PlaylistManager.getStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (managerStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup is in progress, and onCreate treats its
        // presence as a pending track-info request.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The description's scroll offset is read from the live dialog only while it is showing.
        // Otherwise no offset is saved, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null)
                {
                    // Play first hands the displayed playlist to the service, so pressing play
                    // always switches playback to this list at its current index, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise they only move the displayed playlist's current index and redraw the
                // list, so a later play starts from the new position.
                if (isPlayingDisplayedPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingDisplayedPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, each with a toast naming the new mode.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Row to start automatically, from the AutoPlayTrack intent extra; -1 means none, and it is
     * reset to -1 once used.
     */
    int autoPlayTrack = -1;
    /**
     * Each tick of the blinker flips the elapsed-time label between visible and invisible while
     * paused; stopProgressBlink leaves it visible. The tick timing is inside BlinkTimer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during construction on the main thread, so the runnables posted to it run on that
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service once a second while it plays. Each run updates the bar and label and
     * reschedules itself through the seek bar only if playback continues, so a pause or stop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A -1 position goes to SeekBar, which clamps it to 0, and the label is
                        // reset to 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        /* Keep polling position while playing. */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies the mode to the service, the displayed playlist and the indicator, then stores it in
     * the mode file. A null or empty message shows no toast, which is how the options menu calls
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        int color = toolbarColor;

        if (indicator != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
            // the accent. OFF shows the repeat icon in toolbarColor.
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(com.BelvoBex.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(com.BelvoBex.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle reorders the displayed playlist in place; switching back to SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the displayed one.
                // When both references are the same object, as after onServiceConnected adopts the
                // service's copy, it was already shuffled above, and a second shuffle is avoided.
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = toolbarColor;

        if (indicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL restores the plain shuffle icon in toolbarColor; SHUFFLE keeps the
                // current icon and only switches to the accent tint.
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 result) {
        String description;

        // Compared by reference with TrackInfo2.empty(), so only that exact instance counts as no
        // result. With data, the stream's song title goes under the item title after a blank line.
        // The description then lists status, current and unique listeners, peak, maximum and
        // bitrate on separate lines.
        if ((result != null) && (result != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 shows the offline text, and any other value the online text.
            description = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        // Stream details go into the shoutcast field. Artist, album and year are set empty so
        // their rows are hidden, and the description shows the item's own description.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // The lookup has finished, so it no longer needs cancelling or saving. The dialog work is
        // posted through mainHandler so it runs on the main thread whatever thread calls this.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so a new track starts at the top.
                    removeDialog(3);
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the
     * state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, which must be set before execute because doInBackground reads its
         * playlist and services directly.
         */
        Audio237002 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Nothing is done without a playlist and a bound cache service. enabled reflects the
            // cache setting, and keepQueued the automatic-download setting.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean enabled = CachePrefs.isCacheEnabled();
                boolean keepQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays this playlist, its current item is compared with each
                    // row; otherwise each row is compared with AudioItem.empty().
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean samePlaylistItem = playlistItem.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED item without the flag gets it if the file
                                // exists, or is reset to NONE. Example: with caching disabled, an
                                // unflagged DOWNLOADED item goes to NONE.
                                if (cacheItem.cached) {
                                    if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // A queued item is sent to download when auto-download is on and
                                // the item is cacheable and not live. A PLAYING or STREAMING mark
                                // on any row other than the service's current item becomes
                                // STOPPED.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if (keepQueued && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !samePlaylistItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player. When the player is neither playing nor paused, the row
                            // is left as it is.
                            if (samePlaylist && samePlaylistItem) {
                                CacheItem.CacheState playState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and the DOWNLOADED state are
                    // reconciled, with the same rules as above. Rows that already match are
                    // skipped by continue and do not set result.
                    int count = activity.playlist.size();

                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast holds. The list is redrawn only
            // if some cache entry changed and the task was not cancelled.
            boolean mediaIndexChanged = (Boolean)result;

            if (!isCancelled()) {
                if (mediaIndexChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef, so this connection works
            // only with a service in the same process.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on the displayed playlist starts the blink at once.
            if ((audioService != null) && isPlayingDisplayedPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startProgressBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistCopy = audioService.getPlaylist();

                // A non-empty service playlist that is the same as the displayed one replaces the
                // activity's instance, so both share one object and one current index. A service
                // with no playlist or an empty one receives the displayed playlist without
                // autoplay. A different non-empty playlist is left in the service.
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    if (playlist.isSameAs(playlistCopy)) {
                        playlist = playlistCopy;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Same one-shot autoplay handling as in refreshAdapter, except that here it plays
                // whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                } else if (pendingListRefresh) {
                    playTrackAt(0);
                    pendingListRefresh = false;
                }
            }

            // Indicators are refreshed now that the service's modes can serve as a fallback.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before startLoadAndMerge is given this screen's cache
            // file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio237002_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service and the list agree. The
            // adapter item is fetched only to confirm that the position has an item.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null);

        if (item != null) {
            if (audioService != null) {
                // The displayed playlist replaces the service's, autoplay is turned off, and the
                // play intent names the row by index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                /* Forces the title view to be looked up again. */
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, and
                // playerConnection refreshes the UI once connected; otherwise the UI is refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Each entry's group id encodes the action, and its item id the row position, which
        // onContextItemSelected reads back. The track-info entry (group 6) is added only for a
        // non-null item, and the ringtone entry also needs a phone.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        com.BelvoBex.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.BelvoBex.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && deviceSupportsRingtoneMenuItem()) {
                menu.add(PERMISSION_REQUEST_TYPE_RINGTONE, position, 0,
                        com.BelvoBex.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND, position, 0,
                        com.BelvoBex.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_REQUEST_TYPE_ALARM_SOUND, position, 0,
                        com.BelvoBex.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        Intent intent = null;

        // A -1 item id carries no row position and goes to the base class.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without the settings permission, the user first goes through
                        // requestWriteSettingsPermission. Either way, the flow ends in
                        // requestRingtonePermission, which handles the storage permission.
                        if (hasWriteSettingsPermission()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (hasWriteSettingsPermission()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (hasWriteSettingsPermission()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Sharing uses buildNowPlayingText for the chosen row, with the
                            // default label as the fallback text; a null item shows an error toast
                            // instead.
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String textMessage = buildNowPlayingText(item);

                                if (textMessage.length() == 0) {
                                    textMessage = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textMessage);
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
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            // Track info: the item is remembered and the progress dialog shown,
                            // and preparing that dialog starts the lookup.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // Download then play: a PLAY intent for this row carries the playlist
                            // id, the manager prefix, the title and a PendingIntent that loads the
                            // playlist file. It is wrapped in its own PendingIntent. Separate
                            // IdGenerator request codes keep the two PendingIntents distinct from
                            // each other and from earlier ones.
                            int eventId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String itemTitle = item.title;
                            final Intent eventIntent = new Intent("com.BelvoBex.audio.action.PLAY",
                                    null, this, AudioService.class);

                            eventIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                            eventIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                eventIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            eventIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio237002_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                eventIntent.putExtra("com.BelvoBex.extra.TITLE", itemTitle);
                            }
                            final Intent managerIntent = Audio237002_PlaylistManager.
                                    createLoadIntent(this, "Audio237002_playlist.json");
                            final PendingIntent pendingManagerIntent = PendingIntent.
                                    getService(this, IdGenerator.next(), managerIntent, 0);

                            eventIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", pendingManagerIntent);

                            final PendingIntent pendingEventIntent = PendingIntent.
                                    getService(this, eventId, eventIntent, 0);

                            if (pendingEventIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri,
                                            false, true, pendingEventIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT",
                                            pendingEventIntent);
                                    startService(downloadIntent);
                                }
                                sendPlaybackEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.BelvoBex.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            Intent cacheIntent = null;

                            // Download only: a direct call when the cache service is bound,
                            // otherwise a DOWNLOAD intent with autoplay false.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                // Cancelling a download needs the bound cache service; without it
                                // nothing happens.
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    /* User has selected PLAY!  */
                    playTrackAt(index);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track on the displayed playlist, and autoplay is turned off before the
                        // intent is sent.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent1 = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent1);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent1 = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent1);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needRefreshListItem = false;

                            // Restart: for the service's current track it seeks to 0 and zeroes
                            // the cached size. For any other row only the cached size is zeroed,
                            // which needs the cache service. The list is redrawn after either.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                }
                                needRefreshListItem = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                needRefreshListItem = true;
                            }
                            if (needRefreshListItem) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            Intent deleteIntent = null;

                            // Delete from cache: a direct call when the cache service is bound,
                            // otherwise a DELETE intent carrying the URI.
                            if (audioCacheService == null) {
                                deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Listens to the messages broadcasted by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are recognised, but neither changes anything on screen.
            String action = intent.getAction();

            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Ringtone was successfully set. */
            } else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                /* Error while attempting to set ringtone. */
            }
        }
    }

    private void requestRingtonePermission(int type, int index) {
        // The request is stored first because every branch below may finish later, in
        // onRequestPermissionsResult or in a dialog callback.
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, an explanation dialog comes first.
            // Yes requests the permission with the stored type as the request code; No or Back
            // clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio237002.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio237002.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // request cleared.
            switch (type) {
                case PERMISSION_REQUEST_TYPE_RINGTONE:
                    setRingtoneOf(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND:
                    setRingtoneOf(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_TYPE_ALARM_SOUND:
                    setRingtoneOf(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Listens to the events broadcasted by the Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ringtoneManagerAction = intent.getAction();

            if ("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(ringtoneManagerAction)) {
                /* Refresh the service only if it plays nothing or the displayed playlist. */
                boolean forceServicePlaylistRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist));
                // The check above runs before playlist is replaced, so it compares the service
                // with the previously displayed list. The saved modes override those of the loaded
                // playlist before it is synced, shown and saved again.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist currentPlaylist = Audio237002_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // A service that had no playlist, or the old displayed one, is given the new
                    // list outright, even when syncServicePlaylist returned early.
                    if (forceServicePlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed, and the blink resumes for a service paused on this
                    // playlist.
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingDisplayedPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startProgressBlink();
                    }
                }
            } else if ("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(ringtoneManagerAction)) {
                // No saved playlist could be loaded, so a new one is built by expansion.
                startPlaylistExpand();
            } else if ("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(ringtoneManagerAction)) {
                // Same handling as PLAYLIST_LOADED, except that the playlist is neither saved nor
                // the controls refreshed here; the spinner is collapsed whether or not a playlist
                // arrived.
                boolean forceServicePlaylistRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist currentPlaylist = Audio237002_PlaylistManager.getCurrentPlaylist();

                /* Playlist was successfully expanded. */
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (forceServicePlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.BelvoBex.Audio237002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(ringtoneManagerAction)) {
                /* Playlist was successfully saved. */
            } else if ("com.BelvoBex.Audio237002.PlaylistManager.broadcast.ERROR".equals(ringtoneManagerAction)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING is acted on, by collapsing the spinner.
                String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays the displayed playlist, so
            // playback of another playlist never changes these controls.
            if (!isPlayingDisplayedPlaylist()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);

                switch (playerState) {
                // Preparing shows the new title and the pause button and resets progress. Stopped
                // clears the title unless it already shows no_track. Playing runs the full
                // refresh, which also restarts polling, and Paused starts the blink. The list is
                // redrawn after any state.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopProgressBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startProgressBlink();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    // The position from the broadcast, or 0 when the extra is absent.
                    position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");

                // An empty or absent text becomes no_track. A non-empty one is blanked when the
                // service is stopped and a title is showing; for example, a stopped service with
                // "Song" shown gives "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    /* Hide now playing detail if the service was stopped. */
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a null message
                // leaves it as it is.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
