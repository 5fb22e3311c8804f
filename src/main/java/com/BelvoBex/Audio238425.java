/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService while a playlist manager service loads, expands and saves the playlist file in the
 * background. onStart binds the audio and cache services and registers local broadcast receivers,
 * and onStop saves, cancels, unbinds and unregisters, so service-driven updates arrive only
 * between those two calls. The activity's playlist and the service's playlist are reconciled
 * whenever the service connects or a new playlist arrives, and isPlayingThisList gates most UI
 * updates. Context-menu actions set ringtones behind permission checks, share track text, fill a
 * track-info dialog from background lookups and drive cache downloads.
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

public class Audio238425 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog: onCreateDialog builds each dialog
     * once and onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from the runtime
     * permission request codes 1 to 3, so onActivityResult and onRequestPermissionsResult never
     * confuse the two flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One file name shared by the load, expand and save requests, so whatever expandPlaylist or
     * savePlaylistFile writes is what startPlaylistLoad reads back on the next start.
     */
    private static final String PLAYLIST_FILENAME = "Audio238425_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds, passed as the maximum playlist file age on a
     * normal start and on onRestart; onCreate passes 0 instead when it restores an open track-info
     * dialog or a pending lookup.
     */
    private static final long AGE_MILLISECONDS_DAY = 86400000L;

    private static boolean debugEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set from the binder in audioConnection and nulled only in onDestroy; almost every caller
     * checks it for null because the bind finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheController;

    /**
     * Texts for the track-info dialog: showTrackInfo writes them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState and onCreate carry them across recreation so an open
     * dialog comes back with its content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private String statusText;
    /**
     * Vertical scroll of the track-info dialog, reset to 0 for each new dialog, read from the live
     * view in onSaveInstanceState and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog is up: set by showTrackInfo, cleared by its OK button or
     * cancel; onPrepareDialog fills the views only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress action once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it survives recreation through the saved state.
     */
    private boolean needRefresh;
    private View trackInfoView;
    /**
     * Item whose info lookup is running or about to start; saved as a parcelable so a rotation
     * during the lookup reopens the progress dialog for the same item.
     */
    AudioItem pendingItem;
    /**
     * The playlist shown in the list; it can be replaced by the service's own playlist object in
     * onServiceConnected, and by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Compared by isNewHtml to skip a repeated stream lookup for the same uri; volatile makes a
     * write from one thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * These views are looked up lazily and cached; titleView is nulled in playTrack and onStop,
     * which also makes updatePlayerUi rewrite the title on its next run.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last toolbar colour given by onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start playing from track 0; consumed by whichever of
     * refreshPlaylistAdapter and onServiceConnected runs first with both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Pending ringtone request kept while permission dialogs and the settings screen are open:
     * permissionRequest is 1 (ringtone), 2 (notification) or 3 (alarm), permissionTrack is the
     * track index, and -1 in both means no request is pending.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * Holds the value from LabelFormatter.getDefaultLabelId, set once in onCreate while still -1,
     * and later handed to LabelFormatter.getLabel to build fallback share text.
     */
    int defaultColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so each message replaces the previous text.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyColors: normalColor tints the play, pause, skip and time views,
     * activeColor tints the shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only by onServiceConnected; serviceBindRequested is set when a bind is
     * issued, so onStart and playTrack do not bind twice while the first bind is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache service binding the same way serviceBound does for the audio service.
     */
    private boolean cacheBound;
    /**
     * Feature switches: the first four decide which context-menu entries appear and are honoured,
     * shareMenuEnabled decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * and reset to -1 on the first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Background info lookup for the progress dialog; cancelled when that dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds text for sharing.
     *
     * @param item Item to describe, may be null.
     * @return    Display text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Builds a parenthesised suffix from whichever of album, artist and year are
                // non-empty, in that order. Example: title "Song", album "A", no artist, year
                // "1999" gives "Song (A, 1999)"; with only an artist "B" it gives "Song (B)".
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasDate) {
                        title += date;
                    }
                    title += ")";
                }
                // Remote items also carry their uri after a space, so a shared message points at
                // the stream; local items share only the title text.
                if (item.isRemote()) {
                    nowPlaying += (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying += title;
                }
            } else {
                // With no title, the uri alone is used, or nothing when the uri is also empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }
        // Every path, including a null item, passes through the listening_to format, so the
        // returned text always contains that template even when the argument is empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Stores the request first, because every path that does not finish here (rationale dialog,
     * system prompt) reads permissionRequest and permissionTrack later to complete or cancel it.
     */
    private void handleStoragePermission(int ringtoneType, int index) {
        permissionRequest = ringtoneType;
        permissionTrack = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: the ringtone is set at once and the stored request is cleared, so a
        // later permission result cannot repeat it.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequest) {
                case 1:
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        } else {
            // Permission missing.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale is due, the system prompt is requested only after the user says
            // yes; its request code is the stored type, so onRequestPermissionsResult can map 1, 2
            // or 3 back to a ringtone type.
            if (rationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio238425.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequest = -1;
                                    permissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionTrack = -1;
                        }
                    });
            } else {
                // Without a rationale the system prompt appears directly, using the ringtone type
                // as the request code for the same mapping.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types sent by handleStoragePermission;
        // permissionTrack still holds the track index chosen in the context menu.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone permission granted. Set ringtone.
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Notification permission granted. Set notification sound.
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Alarm permission granted. Set alarm sound.
                    setRingtoneFromItem(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, granted or not, so a denied prompt
        // leaves no stale request for onActivityResult to pick up.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Starts loading a previously-saved playlist.
     *
     * @param maxAge Maximum age of playlist file in milliseconds.
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager to read the saved file no older than maxAge; the answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
        Intent serviceIntent = new Intent("com.BelvoBex.Audio238425.PlaylistManager.action.LOAD", null, this, Audio238425_PlaylistManager.class);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Called with a lookup result; it clears the pending lookup at once and posts the dialog work
     * to the handler, which was created on the main thread with the activity, so the views are
     * touched on that thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If there is a progress dialog, remove it.
                    removeDialog(DIALOG_GETTING_INFO);
                    String info;
                    // TrackInfo2.empty() marks a lookup that was tried and failed, and it is shown
                    // with the title only, like null.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        // With metadata, the dialog title is the item title plus the stream's song
                        // title on a line after a blank line, and the info section lists status,
                        // listeners, peak, maximum and bitrate, one per line.
                        final String newline = System.getProperty("line.separator");
                        String title;
                        String trackTitle = metadata.getSongTitle();
                        if (trackTitle.length() > 0) {
                            title = item.title + newline + newline + trackTitle;
                        } else {
                            title = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        infoTitle = title;
                        info = status + newline + listeners + newline + peak + newline + max + newline + bitrate;
                    } else {
                        infoTitle = item.title;
                        info = "";
                    }
                    // Artist, album and year are cleared because a stream lookup supplies none of
                    // them, so onPrepareDialog hides those sections.
                    infoShoutcast = info;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle drawable and tints it activeColor; SHUFFLE keeps the current
     * drawable and tints it normalColor; any other mode gets the drawable and activeColor and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist first, shuffling it when switching to SHUFFLE,
     * then mirrors it onto the service's playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from the
                // activity's, so a shared or identically ordered list keeps one order in both
                // places.
                boolean sameAsList = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameAsList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads, so the mode outlives the
        // activity; commit writes synchronously.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each repeat mode picks a drawable and tint: ONE_TRACK uses the repeat-one drawable, the
     * others the plain repeat drawable; an unknown mode gets activeColor and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the next track change follows the new mode, then the activity's
     * playlist, the icon and the REPEAT_MODE preference read by loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause shows only when the service is playing and its playlist is this activity's, so
     * playback of another list leaves the play button visible here. Exactly one of the two buttons
     * is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisList();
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
     * True only for a non-null uri different from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user allows this package to modify system settings;
     * onActivityResult rechecks canWriteSettings and, when granted, continues with
     * handleStoragePermission using the stored type and track.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        permissionRequest = ringtoneType;
        permissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.BelvoBex"));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
            });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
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
     * onCreate passes -1, which as an int equals 0xFFFFFFFF, so the toolbar theme's text colour
     * becomes normalColor when the theme attribute is set; otherwise normalColor keeps its
     * previous value. Any other value, such as the contrast colour from onToolbarSwatchReady, is
     * used directly.
     */
    private void applyColors(int defaultColor) {
        if (defaultColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                normalColor = defaultColor;
            }
        } else {
            normalColor = defaultColor;
        }
        // activeColor starts equal to normalColor and is replaced by the theme's icon colour
        // derived from it when a toolbar theme is set.
        activeColor = normalColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), normalColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView elapsedView = (TextView)findViewById(R.id.time_current);
        if (elapsedView != null) {
            elapsedView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for TYPE_RINGTONE only, a phone radio. Each failure shows its own toast; on
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasRadio = hasPhoneRadio();
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs one.
                        if (hasRadio || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts an Audio track.
     *
     * @param track  The zero-based track number within the playlist.
     */
    private void playTrack(int track) {
        // The playlist cursor is moved before the service gets the playlist, so the service starts
        // from the same index the list shows.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so recyclerView must already be set up, which
            // onCreate does.
            audioItem = (AudioItem)adapter.getItem(track);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off are reset on every explicit play so a track index
            // carried in the intent decides what plays.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", track);
            startService(intent);
            // Nulling titleView makes updatePlayerUi look the view up again and rewrite the title
            // from the service.
            titleView = null;
            // Binding with the play intent covers a play issued before onStart's bind completed;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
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

    private void setTrackTitle(String title) {
        // statusText keeps the text even when the view is missing; it is saved with the instance
        // state and compared against no_track by the broadcast handlers.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts expanding the playlist in the playlist manager service.
     */
    private void expandPlaylist() {
        // An empty playlist carrying folder, modes and owner class is published through the
        // manager's static setCurrentPlaylist before the service starts, and the service gets the
        // resource array ids to fill it. The result arrives as PLAYLIST_EXPANDED or ERROR, both of
        // which stop the refresh progress started here.
        Intent serviceIntent = new Intent("com.BelvoBex.Audio238425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238425_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238425/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238425_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238425_track_files);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238425_track_titles);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238425_track_descriptions);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238425_track_types);
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylistFile.
        serviceIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Without a RecyclerView nothing happens; otherwise the first call creates the adapter with
     * this activity as click and context-menu listener, and later calls only swap its playlist.
     */
    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter = null;
        if (recyclerView == null) {
            return;
        } else {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238425);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over a pending auto-play from track
            // 0. Playback starts only when the service is stopped, or paused on another playlist,
            // so a paused session of this playlist is not restarted. Both flags are cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingPlaylist)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file shared by every activity that opens this name; it holds PLAYLIST_MODE
     * and REPEAT_MODE, while the list position uses the per-activity file from getPreferences.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the fallbacks (activity playlist, then service, then OFF) apply
     * only when getAppPrefs returns null, because loadRepeatMode otherwise returns the stored
     * value or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same precedence as getRepeatMode: stored preference, then activity playlist, then service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Gets repeat mode from stored preference.
     *
     * @return Repeat mode or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a constant
            // name; setRepeatMode writes mode.name(), which always matches.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Gets shuffle mode from stored preference.
     *
     * @return Shuffle mode or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            // Stored values come from setShuffleMode as mode.name(); SEQUENTIAL is the default
            // when nothing is stored.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 the first time.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save list position.
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION comes back when no row is fully visible, for example an
            // empty list or one row taller than the screen; 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are saved beside the scroll position, in
                    // the same per-activity preference file.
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
     * The binder is a ServiceBinder whose serviceRef yields the AudioService; UI refresh happens
     * before the playlist reconciliation below, and the icons are refreshed again at the end.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Decide whether the service playlist or the activity playlist is used.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs this one, the
                // activity adopts the service's object so both share the current index and state.
                // If the service holds nothing, it receives the activity's playlist. A different
                // non-empty service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Update audioService with activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Do AutoPlay if it was pending.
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
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        final boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Once bound, the cache service is pointed at its working file and starts merging this
     * activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio238425_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkOn flips only when
     * the view exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the elapsed time visible; nothing happens before the time view has
     * been looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up afresh on each call because onStop nulls the cached reference.
     * Controls are enabled only when the service is playing this activity's playlist; otherwise
     * everything resets to 0:00 and the no-track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Track hasn't been set to the UI yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    final String current;
                    int position = audioService.getPosition();
                    // A position of -1 is treated as 0:00, as is a duration of -1 below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);
                    int duration = audioService.getDuration();
                    final String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);
                    // Polling runs only while playing; progressUpdater reschedules itself each
                    // second and stops once playback stops or pauses.
                    if (audioService.isPlaying()) {
                        // Begin polling current position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it is playing this
                        // playlist, while the elapsed label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                // No active track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The adapter is redrawn so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistFile() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // service starts, since the intent carries only the file name.
        final Intent saveIntent = new Intent("com.BelvoBex.Audio238425.PlaylistManager.action.SAVE", null, this, Audio238425_PlaylistManager.class);
        saveIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio238425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track when both
     * describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's playlist is another
        // object from the activity's and not isSameAs the new one, the method returns without
        // touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's current playlist, the index sync
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Sync play position.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem mediaResource = audioService.getCurrentItem();
                        if (mediaResource != null) {
                            currentIndex = newPlaylist.indexOf(mediaResource);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(mediaResource.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever there is a service and a new playlist, unless the early return
            // fired; a service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each tick copies the service position to the seek bar and label, and reposts itself
            // one second later only while the service is playing.
            if ((audioService != null)) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentText = TimeFormatter.format(position);
                        setCurrentTimeText(currentText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the service's local broadcasts registered in onStart; every action is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isPlayingThisList = isPlayingThisList();
            if (!isPlayingThisList) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The state string is the enum constant name, so valueOf maps it back.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playbackState);
                switch(newState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        // Set play/pause buttons.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset counter.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Set play/pause buttons.
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped player clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        // Set play/pause buttons.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Set play/pause buttons.
                        updatePlayPauseButtons(false);
                        // Blink the elapsed time while paused.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached, which is between
                // updatePlayerUi and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentText = TimeFormatter.format(position);
                    setCurrentTimeText(currentText);
                }
            }
            else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked when the player is
                // stopped and the title is not already no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries of the playlist's items with the files on disk and the player
     * state; the activity field must be set before execute because doInBackground reads the
     * activity's playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio238425 activity;

        // Reconciles the cache entries of the playlist's items with the cached files
        // and, if a service is connected, with the player state.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true when any cache entry was changed, which tells onPostExecute to redraw
            // the list.
            Boolean result = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return result;
            }
            final boolean cacheEnabled = CachePrefs.isCacheEnabled();
            final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
            boolean isChildCurrent = false;
            boolean isPlaying = false;
            AudioItem current = null;
            if (activity.audioService != null) {
                // isPlaying here means the service holds this playlist, not that sound is playing;
                // when it does not, current is an empty item so no row is treated as current.
                isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (isPlaying) {
                    current = activity.audioService.getCurrentItem();
                } else {
                    current = AudioItem.empty();
                }
                final int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem child = activity.playlist.getItem(i);
                    if (child != null) {
                        String from = child.uri;
                        isChildCurrent = child.isSameAs(current);
                        CacheItem item = null;
                        CacheItem.CacheState itemState = CacheItem.CacheState.NONE;
                        if (activity.cacheService.containsItem(from)) {
                            item = activity.cacheService.getCacheItem(from);
                            // An entry flagged cached whose file is missing loses its flag. With
                            // caching disabled no file is checked, so every cached flag is
                            // cleared.
                            if (item.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(item.fileName);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(from, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(item.fileName);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(from, true);
                                } else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            itemState = item.state;
                            // With auto-download on, queued entries are downloaded again, but only
                            // cacheable non-live items.
                            if (resumeQueued && itemState == CacheItem.CacheState.QUEUED) {
                                if (child.isCacheable() && !child.type.isLiveStream()) {
                                    activity.cacheService.download(child.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isChildCurrent) {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // If we are playing, set state of playing track.
                        if (isPlaying && isChildCurrent) {
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused, continue skips the
                            // change so result is not set.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; queued downloads and playing marks
                // are not touched.
                final int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem child = activity.playlist.getItem(i);
                    if (child != null) {
                        String from = child.uri;
                        if (activity.cacheService.containsItem(from)) {
                            CacheItem item = activity.cacheService.getCacheItem(from);
                            if (item.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(item.fileName);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(from, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(item.fileName);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(from, true);
                                } else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for an uncancelled run that changed at least one entry.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts; loaded and expanded playlists are fetched from
     * the manager's static slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status;
            final PlaylistStatus playlistStatus;
            if ("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the service is moved to the new playlist
                // below.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before replacing the playlist, so the fallbacks in getRepeatMode
                // and getShuffleMode see the old playlist and the new one inherits them.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio238425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Sync activity and service playlists.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Re-save the playlist file.
                    savePlaylistFile();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisList()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays, which
                // later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio238425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Sync activity and service playlists.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is stopped even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.BelvoBex.Audio238425.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf maps the status name back to the enum; only an expansion error stops
                    // the refresh progress.
                    playlistStatus = PlaylistStatus.valueOf(status);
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

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index; onContextItemSelected decodes both.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with a phone radio, matching the
                // check in setRingtoneFromItem.
                if (ringtoneEnabled && hasPhoneRadio()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 marks items not built by onCreateItemContextMenu and
        // goes straight to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
            case 4:
                if (shareEnabled) {
                    String    nowPlaying = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            // A fallback built from the default label is used when the share text
                            // is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 1:
                // System-settings permission is checked first and storage permission second.
                // Example: group 2 on track 5 without settings permission calls
                // requestWriteSettingsPermission(2, 5), and onActivityResult resumes with
                // handleStoragePermission(2, 5) once it is granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 6:
                // Storing pendingItem before showDialog matters: onPrepareDialog reads it to start
                // the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only cacheable, non-live items are downloaded; without a bound cache
                        // service the download is sent as a DOWNLOAD intent that starts the
                        // service.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                // Start AudioCacheService.
                                intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // AudioCacheService starts playback once the track has been downloaded.
                            int queueId = IdGenerator.next();
                            Playlist pl = playlist;
                            String from = audioItem.title;
                            Intent play = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                            play.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                play.putExtra("com.BelvoBex.extra.PLAYLIST_ID", pl.id);
                            }
                            play.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238425_PlaylistManager.getActionPrefix());
                            if (from != null && !from.isEmpty()) {
                                play.putExtra("com.BelvoBex.extra.TITLE", from);
                            }
                            Intent load = Audio238425_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), load, 0);
                            play.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, queueId, play, 0);
                            // No PendingIntent means nothing can start playback later, so the
                            // download is skipped.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            if (cacheService == null) {
                                // Start AudioCacheService.
                                intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            } else {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Start AudioCacheService.
                            intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(index);
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the playing playlist, playback seeks to 0 and the
                    // cached size is reset to 0; for any other track only the cached size is
                    // reset, and only with a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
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
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop are sent only for the current track of the playlist the
                    // service is playing; other tracks are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group except the default returns true, even when its action did nothing.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen resumes a stored ringtone request, or drops it when
        // permission is still missing; the result is always passed to super as well.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean check = canWriteSettings();
            if (check) {
                // Returned from Settings with permission.
                if (permissionRequest != -1 && permissionTrack != -1) {
                    handleStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                // Returned from Settings without permission.
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners first, then restores saved state, then decides how to get
        // the playlist; the service bind and receivers wait for onStart.
        super.onCreate(savedInstanceState);
        // Broadcast manager for callbacks.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238425_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResource = R.layout.music_controls;
            stub.setLayoutResource(layoutResource);
            // NO_ID leaves the inflated controls with the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                // Sanity check.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled while still -1, so a value set before onCreate is kept.
        if (defaultColor == -1) {
            defaultColor = LabelFormatter.getDefaultLabelId(this);
        }
        boolean requestAutoPlay = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // requestAutoPlay only decides the max age below: it is true when the track-info
            // dialog was open or a lookup was pending.
            requestAutoPlay = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                requestAutoPlay = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading: an expandable playlist is loaded from the saved
        // file, while a fixed one is built synchronously from the resource arrays. When it is
        // already loading, the broadcast will deliver the playlist and only the refresh state is
        // restored here.
        if (!Audio238425_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238425_track_types, R.array.Audio238425_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal start asks for a file at most 86400000 ms old; restoring an
                // open info dialog asks with 0.
                long maxAge = (trackInfoShowing || requestAutoPlay) ? 0 : AGE_MILLISECONDS_DAY;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238425/playlist_8";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio238425_track_files, R.array.Audio238425_track_titles, R.array.Audio238425_track_descriptions, R.array.Audio238425_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the expandable and refresh flags already came from the saved state,
            // so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238425_track_types, R.array.Audio238425_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio238425_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text colour in applyColors.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Indeterminate progress shown while onPrepareDialog runs a lookup; cancelling it
            // cancels that lookup and removes the dialog so the next show builds a fresh one.
            case DIALOG_GETTING_INFO:
                ProgressDialog progdialog = new ProgressDialog(this);
                dialog = progdialog;
                String gettingInfo = getString(R.string.getting_track_info);
                progdialog.setMessage(gettingInfo);
                progdialog.setIndeterminate(true);
                progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields; OK and cancel both clear
                // trackInfoShowing.
                LayoutInflater layoutInf = LayoutInflater.from(this);
                int layout = R.layout.audio_track_info;
                View layout2 = layoutInf.inflate(layout, null);
                trackInfoView = layout2;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(layout2);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                builder = builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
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
        // The share action is forced onto the action bar with its icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int drawable = R.drawable.ic_share_black_24dp;
                shareItem.setIcon(drawable);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while a refresh can occur, so showRefreshAction can expand it;
        // a progress requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and service references dropped so late callbacks find
        // nothing to use.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistAdapter scrolls
                // back to it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat changes from the menu are applied only with a playlist, otherwise handled
            // stays false and super gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text, adding the uri for remote items; without
                // a track it falls back to the playlist's current item, and finally to the default
                // label.
                if (audioService != null && audioService.hasTrack()) {
                    String players = audioService.getNowPlayingText();
                    if (players != null && players.length() > 0
                        && !players.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, players);
                    }
                    AudioItem item5 = audioService.getCurrentItem();
                    if (item5 != null && item5.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item5.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        // Build info from saved playlist.
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, defaultColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so super also receives them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its text is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView infoView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoView != null) {
                    String title = infoTitle;
                    // An empty or null title shows track_has_no_title.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    infoView.setText(title);
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its text;
                            // done earlier, scrollTo would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem audioItem = pendingItem;
            // No item to look up, so a runnable is posted and no task starts.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Audio238425$19(this));
                }
                return;
            }
            // Live streams use StreamInfoTask2 only for a uri isNewHtml accepts; otherwise the
            // dialog opens at once with the empty marker.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    pendingItem = audioItem;
                    StreamInfoTask2.Listener infoListener = new Audio238425$16(this, audioItem);
                    StreamInfoTask2 streamTask = new StreamInfoTask2(infoListener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                } else {
                    // Pass back an empty TrackInfo instance to show that we tried and failed.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
                return;
            }
            // Not a stream.
            pendingItem = audioItem;
            TrackInfoCallback listener = new Audio238425$17(this, audioItem);
            if (audioItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {
                    String uri = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : "Audio238425/playlist_8";
                    String assetName;
                    // The asset path joins the playlist folder and the item uri. Example: folder
                    // "Audio238425/playlist_8" and uri "track.mp3" open
                    // "Audio238425/playlist_8/track.mp3"; an empty folder uses the uri alone.
                    if (folder != null && !"".equals(folder)) {
                        assetName = folder + "/" + uri;
                    } else {
                        assetName = uri;
                    }
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                } catch (IOException e1) {
                    e1.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio238425$18(this, audioItem));
                    }
                }
                return;
            }
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            pendingTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the current mode: off for SEQUENTIAL, on
        // for anything else.
        MenuItem join = menu.findItem(R.id.shuffle_mode);
        if (join != null) {
            final SubMenu shuffle = join.getSubMenu();
            if (shuffle != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.ShuffleMode active = Playlist.ShuffleMode.SEQUENTIAL;
                int activeId = active == mode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playshuffle = shuffle.findItem(activeId);
                if (playshuffle != null) {
                    playshuffle.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                // OFF and unknown modes check the off entry; ONE_TRACK and ALL_TRACKS check their
                // own.
                Playlist.RepeatMode mode = getRepeatMode();
                int activeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        activeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        activeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem playrepeat = repeatSub.findItem(activeId);
                if (playrepeat != null) {
                    playrepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an expanded one is rebuilt, a saved one is
        // reloaded if it is at most a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238425_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AGE_MILLISECONDS_DAY);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts at its current
                // index, or 0 without a playlist; nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Go back to previous track.
                boolean isPlayingThisList = isPlayingThisList();
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the activity's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisList) {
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
            }
            else if (id == R.id.next) {
                // Skip to next track.
                boolean isPlayingThisList = isPlayingThisList();
                if (isPlayingThisList) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms the change
                // with a toast.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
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
     * Compares with isSameAs, not object identity, so an equivalent playlist loaded again still
     * counts as the one being played.
     */
    private boolean isPlayingThisList() {
        boolean isPlaying = audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, which lets onCreate restart the lookup
        // after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change and cleared again
        // in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after a reload or restart.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so they receive only
        // broadcasts sent inside this app.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio238425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio238425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls right away; onServiceConnected refreshes them again when the bind
        // completes.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save playlist unless a save is already running.
        if (playlistExpandable && !Audio238425_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again; the receivers are dropped
        // so no broadcast reaches the activity while it is stopped.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Cached views are dropped so the next updatePlayerUi looks them up again and rewrites the
        // title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        resetBlink();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and ringtone-error actions sent after
         * setRingtoneFromItem starts SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int contrastColor) {
        // -1 means no toolbar colour, so the controls background is left unchanged; the contrast
        // colour still goes to applyColors, where -1 selects the theme's text colour.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(contrastColor);
    }

    /**
     * Expands the refresh item into its action view when the menu exists; before that it only
     * records that onCreateOptionsMenu should do it.
     */
    private void showRefreshAction() {
        boolean needProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        } else {
            // Menu not created yet; show progress once it is.
            needProgress = true;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Collapses the refresh item if present and clears the deferred request, so a later
     * onCreateOptionsMenu does not restart progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
}
