/*
 * Shows one audio playlist as a RecyclerView list with play, pause, previous, next, shuffle,
 * repeat and seek controls, while a bound AudioService does the playback. The list is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio235712_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these. Shuffle and repeat choices are kept in shared
 * preferences and copied to both the activity's playlist and the service's. Per-track context
 * menus show track info dialogs, set ringtone, notification or alarm sounds after permission
 * checks, share, and drive the cache service.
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
 * Row clicks and row context menus come from PlaylistAdapter through the two listener interfaces,
 * and the control buttons wired in onCreate report to onClick, so every user action arrives in a
 * method of this class.
 */
public class Audio235712 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Lowercases the activity type to build the event name, which gives "audio_event".
     */
    private static String logEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio235712_activity_title);
    }

    /**
     * Starts at -1 and is replaced once in onCreate by LabelFormatter.getDefaultLabelId; the share
     * actions pass it to LabelFormatter.getLabel when no track text is available.
     */
    int defaultColor = -1;
    private LocalBroadcastManager localBroadcast;
    private int toolbarColor;
    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) is waiting while a
     * permission dialog or the system write-settings screen is open; -1 means nothing is waiting,
     * and each exit path of the permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingRequestCode and
     * reset to -1 alongside it.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept by showToast, so a new message replaces the text of the same toast
     * instead of opening another one.
     */
    private Toast toast = null;
    /**
     * Holds this starting value only until applyThemeColors runs; afterwards it tints the play,
     * pause, previous and next buttons, the time and title texts, and the shuffle or repeat
     * indicator when that mode is active.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from themeColor and the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * Last text given to setTrackTitle; it is kept across recreation, and it is compared with the
     * no_track string to decide whether a new now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Set when onStart or playTrack calls bindService and cleared in onStop, so a second onStart
     * before onServiceConnected does not bind twice.
     */
    private boolean serviceBindPending = false;
    /**
     * True between cacheConnection.onServiceConnected and either onStop or a service disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * The four feature flags are checked twice: when onCreateItemContextMenu adds the menu entries
     * and again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareVisible = true;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether a parent activity can be reached for the
        // "material" case.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs only after the write-settings check in onContextItemSelected or onActivityResult has
     * passed. It stores the request, then checks storage write permission. If the permission is
     * missing, it either explains first or asks the system directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code. If the permission is granted, the
     * code is mapped to a RingtoneManager type, the track is handed to setTrackAsSound at once,
     * and the pending state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        int index;
        pendingRequestCode = requestCode;
        pendingItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog comes first when the system reports that the user has already
            // refused once; the request is repeated only on "yes".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field rather than the parameter,
                                        // because this runs later from the dialog; it holds
                                        // requestCode as stored on entry.
                                        ActivityCompat.requestPermissions(Audio235712.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    // "No", any other button and cancelling the dialog all clear
                                    // the pending pair, so a later permission result or settings
                                    // return finds nothing to act on.
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // Without an explanation the system prompt appears directly;
                // onRequestPermissionsResult then receives requestCode and reads the track from
                // pendingItemId.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 become the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    index = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, index);
                    break;
                case 2:
                    index = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, index);
                    break;
                case 3:
                    index = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, index);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks the request step by step, stopping with a toast at the first failure: external
     * storage mounted, playlist present, index valid and item non-null, item not a live stream,
     * and a phone radio present when a ringtone is wanted. On success the item, the playlist
     * folder and the sound type go to SetRingtoneService, which does the copying and reports back
     * through the RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index is turned into a null item, so it ends at the "could not
                // get selected item" toast instead of throwing.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type; the message names the type through soundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony is false only when the phone type is NONE, so on such devices
                    // notification and alarm sounds still go ahead and only ringtones are refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent along with the item so the service can locate assets
                    // stored under the playlist's folder path.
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
        // Reached only when the external storage state is not MEDIA_MOUNTED.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its localized name for messages. Any value other than the
     * three types throws IllegalArgumentException, so callers must pass one of those three; the
     * callers here map request codes 1 to 3 onto them first.
     */
    private String soundTypeName(int type) {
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
     * Applies the mode to the activity's playlist first, then to the service's playlist, then
     * updates the indicator, stores the mode and shows the optional message. When SHUFFLE is
     * chosen, the activity's list is reshuffled at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        AudioService service = null;
        Playlist svcList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            service = audioService;
        }

        if (service != null) {
            svcList = service.getPlaylist();
        }

        if (svcList != null) {
            svcList.shuffleMode = mode;
            // The service list is reshuffled only when hasSameOrder reports that its order differs
            // from the activity's list just shuffled above; a list already in that order is left
            // alone, which keeps the two orders aligned.
            if (svcList.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum constant name; getSavedShuffleMode reads
                // it back with valueOf, so renaming a constant makes old stored values fail to
                // parse.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so a mode change from the menu is silent, while the
        // indicator button passes a message to toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through service.setRepeatMode and not
     * through its playlist; the activity's playlist field, the indicator and the REPEAT_MODE
     * preference are then updated in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = null;

        if (audioService != null) {
            service = audioService;
        }

        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * Sets themeColor and indicatorColor, then tints the control views, skipping any that the
     * layout lacks. A color of -1, as passed by onCreate, means the color is taken from the text
     * color of the toolbar_theme attribute; if that attribute is missing, themeColor keeps its
     * previous value. indicatorColor equals themeColor unless the toolbar theme supplies an icon
     * color through ThemeUtils.getIconColor. onToolbarSwatchReady calls this again with the swatch
     * foreground color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Starts from themeColor so the indicators still get a tint when the toolbar_theme
        // attribute is absent.
        indicatorColor = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URI therefore counts as
     * not new, so onPrepareDialog skips the stream lookup and shows the dialog with empty info.
     */
    private boolean isNewUrl(String urlString) {
        return urlString != null && !urlString.equals(lastBadUrl);
    }

    /**
     * Stores the request, then asks the user to allow system settings writes. On "yes", the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes the flow from the stored pair. "No" and cancel clear the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:" + "com.BelvoBex"));
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * The same listener is used for both buttons; it tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is stored, the flow
     * goes on through setSoundWithPermission, which may still ask for storage permission; if
     * writing is still refused, the stored request is dropped. Every result, code 50 included, is
     * also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, which is how the silent menu path of setShuffleMode
        // and setRepeatMode is honoured.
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
     * True while the track info dialog should be visible; it is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the dialog's content. showTrackInfoDialog fills them, onPrepareDialog
     * renders them, and they are saved and restored with the instance state so a recreated dialog
     * shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated for the TRACK_INFO dialog in onCreateDialog; it is needed to fill fields in
     * onPrepareDialog and to read the scroll position when saving state.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; it is kept as a Parcelable in the saved state so a
     * recreated activity can repeat the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a write on one thread is seen by reads on another; isNewUrl compares
     * incoming URLs against it.
     */
    volatile String lastBadUrl;

    /**
     * Clears the fetch state at once, then posts the dialog update to the UI-thread handler,
     * because this method is also reached from info-task callbacks. The title is the item title
     * plus any song title. A non-empty info adds a stream block with the online or offline status,
     * the listener counts, the peak and maximum listeners and the bitrate. Artist, album and year
     * are cleared, the description comes from the item, and the scroll is reset before TRACK_INFO
     * is shown.
     */
    void showTrackInfoDialog(AudioItem item, TrackInfo2 info) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String sub = "";

                            // The progress dialog is removed rather than dismissed, so the next
                            // showDialog builds it again through onCreateDialog.
                            removeDialog(DialogIds.GETTING_TRACK_INFO);
                            // TrackInfo2.empty() is compared by reference: it is the "no info"
                            // value passed by the error paths, so those show only the item title
                            // and description.
                            if (info != null && info != TrackInfo2.empty()) {
                                String sep = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    // For example, title "Radio One" with song title "Track" gives
                                    // "Radio One", two line separators, then "Track".
                                    trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // A status of 0 means offline, and any other value means online.
                                sub = getString(
                                        info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + sep + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = sub;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogIds.TRACK_INFO);
                            isNewUrl(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Background reconciliation of the cache service's entries with the playlist and the current
     * playback. doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio235712 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;

            changed = false;
            // Nothing happens unless both the playlist and the bound cache service exist; the
            // method then returns false and the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // When isCacheEnabled returns false, every fileExists check below is false, so
                // cached entries lose their flag and DOWNLOADED entries fall back to NONE.
                boolean deleteUnplayed = CachePrefs.isCacheEnabled();
                // Enables the automatic start of downloads for entries in the QUEUED state.
                boolean download = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Play state applies only when the service holds this same playlist. Otherwise
                    // curItem is AudioItem.empty(), so no item counts as the current one.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        AudioItem item;
                        CacheItem cacheItem;
                        CacheItem.CacheState state;
                        String url;

                        // Checked once per track, so the cancel(true) in onStop ends the scan at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                        } else {
                            continue;
                        }
                        // Compared against AudioItem.empty() when the service holds another list,
                        // so isMatch is then false for every item.
                        boolean isMatch = item.isSameAs(curItem);
                        if (activity.cacheService.containsItem(url)) {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            // An entry flagged as cached whose file is gone, or whose file check
                            // is disabled by the setting, loses its cached flag.
                            if (cacheItem.cached) {
                                boolean fileExists = deleteUnplayed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = deleteUnplayed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            state = cacheItem.state;
                            // Only cacheable, non-live items start downloading, so a queued live
                            // stream stays queued.
                            if (download && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrent || !isMatch) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's status follows the service, STREAMING or PLAYING
                        // while it plays and PAUSED while paused, even when the cache had no entry
                        // for its URL yet.
                        if (isCurrent) {
                            if (isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped service leaves the status unchanged and does not
                                    // mark a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        AudioItem item;
                        CacheItem cacheItem;
                        String url;

                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                        } else {
                            continue;
                        }
                        if (activity.cacheService.containsItem(url)) {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = deleteUnplayed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // A cached entry whose file is present needs nothing, so it
                                    // skips without marking a change.
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = deleteUnplayed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            // Reached only after one of the two updates above, so a pass that
                            // finds nothing to fix returns false.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed, and the adapter is notified only when
            // the task was not cancelled and something changed.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled scan does
         * not redraw the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean enabled = true;
    /**
     * One static helper shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * The activity's own list. The service may hold this same list or another one, and
     * isCurrentPlaylistPlaying compares the two.
     */
    private Playlist playlist;
    /**
     * Refresh menu item; it is null before the menu is built and whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before refreshItem existed; onCreateOptionsMenu starts
     * it once the item is created.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept; set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * such lists are loaded, expanded and saved through the manager instead of being built inline.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the playlist and the service are ready; refreshTrackList
     * and onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;

    /**
     * Builds an empty playlist carrying the folder, the stored modes and this class name, and
     * hands it to the manager through setCurrentPlaylist before the service starts. The EXPAND
     * intent names the four resource arrays and the save file, with saving after expansion turned
     * on. The refresh animation starts here and is stopped by the PLAYLIST_EXPANDED broadcast, or
     * by an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio235712.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio235712_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio235712/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio235712_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235712_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235712_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio235712_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio235712_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235712_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes, sync it with the service and redraw the list. LOADED also
     * saves the list, refreshes the controls and restarts the blink when playback is paused.
     * NOT_LOADED falls back to a full expand. SAVED needs nothing. ERROR stops the animation only
     * for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean fromService = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old one; a service holding no list also counts.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    fromService = true;
                }

                // Read before the replacement; because the preferences come first, the new list
                // takes the user's stored modes instead of the ones saved in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newList = Audio235712_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is assigned, so inside syncServicePlaylist the field
                    // and newList are the same object.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused track from this list makes the elapsed time blink again once the
                    // list is replaced.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt by
                // expanding the resource arrays.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fromService = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    fromService = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newList = Audio235712_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when the manager supplied no playlist, so the refresh
                // indicator does not keep spinning.
                stopRefreshAnimation();
            } else if ("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelvoBex.Audio235712.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status travels as an enum constant name; a name that is not a
                    // PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    // Keeps the service's current track when it already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a new list. When the service already holds a list, the
        // method first checks that list against the playlist field, which both receivers have
        // already pointed at newList; if they are equal, only the playback state is copied.
        // Otherwise a list that is not isSameAs newList stays in the service untouched, because of
        // the early return. Finally the service receives newList and startIndex is reset to 0.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's own index is kept when it points at the same item in newList.
                    // Otherwise the item is searched for, first as an item and then by URI. For
                    // example, with "b.mp3" at index 3 in the service but at 5 in newList, the
                    // areSame check fails at 3, indexOf returns 5, and newList becomes current at
                    // 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !newList.isValidIndex(index) || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a stopped service or an item not found, leaves
                    // newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the rows show playing or paused for the right track.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
     * stored scroll position. When both the playlist and the service exist, it also consumes an
     * autoplay request. The track plays only if the service is stopped, or paused on a different
     * list, so playback already running is not interrupted. The request is reset after one attempt
     * either way, and without a service it waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio235712));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean serviceIsCurrent;

            if (autoPlayTrack >= 0) {
                serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Handles the answer to the storage permission prompt. For codes 1 to 3 the stored track is
     * set as the matching sound only when the first result is granted; a denial or an empty result
     * array does nothing. Other codes go to super. The pending pair is cleared on every path,
     * including the codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int index = -1;

        switch (requestCode) {
            case 1:
                index = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, index);
                }
                break;
            case 2:
                index = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, index);
                }
                break;
            case 3:
                index = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, index);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list position uses the
     * separate activity-private file from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Tries the stored preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode defaults a missing key to OFF and returns null only when no preferences
     * object is obtained, so the fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL: the stored preference, then the playlist,
     * then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A missing key yields OFF; a stored string that is not a RepeatMode constant name
            // makes valueOf throw IllegalArgumentException.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A missing key yields SEQUENTIAL, and valueOf has the same throwing rule for unknown
            // names.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Scrolls to the position saved by saveListState under "listIndex", or to the top when none
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1, for example with an empty list),
     * together with the playback state and current index of the playlist when one exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back: the item whose info is being fetched, lastBadUrl, the track
     * info dialog flag and texts, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(LISTENING_INFO_AUDIO_ITEM, pendingItem);
        }
        outState.putString(LISTENING_INFO_LAST_BAD_URL, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is measured from the live view only while the dialog is showing; otherwise no
        // scroll is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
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

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The share action is forced onto the toolbar with its icon, or removed when shareVisible is
     * false. The refresh item is kept only when needRefresh is true; in that case a refresh asked
     * for earlier is started now that refreshItem exists. Without needRefresh the item is removed
     * and refreshItem is cleared, so later animation calls only update refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the three-argument overload of the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshPending so onCreateOptionsMenu starts the animation later; for example, a call from
     * onCreate runs before the menu is inflated and leaves refreshPending true.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshPending = pending;

    }

    /**
     * Also clears refreshPending, so a stop that comes before the menu exists cancels the deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state, then
     * chooses where the playlist comes from. If the manager is already loading or expanding, its
     * broadcast will deliver the list. If the list is expandable, a load is started. Otherwise the
     * list is built directly from resources and shown at once. Volume keys, the content ad, the
     * rotation and the theme colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio235712_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated layout keeps the ID of its own root view instead
            // of taking a new one.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        trackList = findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean expandList = false;

        if (defaultColor == -1) {
            defaultColor = LabelFormatter.getDefaultLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Becomes true when a track info dialog or a pending info fetch is being restored; it
            // selects a max age of 0 for the load below.
            expandList = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LISTENING_INFO_LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(LISTENING_INFO_AUDIO_ITEM);
            if (pendingItem != null) expandList = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent args = getIntent();
        if (args != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = args.getIntExtra("AutoPlayTrack", -1);
            args.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // The manager is already busy, so no second request is sent. needRefresh is computed only
        // on a fresh start; after recreation, the restored values are kept.
        if (Audio235712_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio235712_track_types, R.array.Audio235712_track_files);
            }
            if (Audio235712_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio235712_track_types, R.array.Audio235712_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), passed to the manager as the
                // maximum age of the saved playlist file.
                long maxAge = 86400000L;
                needRefresh = true;
                if (showingTrackInfo || expandList) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built inline from the four resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio235712/playlist_1";
                expander = expander.fromResources(this,
                        R.array.Audio235712_track_files,
                        R.array.Audio235712_track_titles,
                        R.array.Audio235712_track_descriptions,
                        R.array.Audio235712_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        initializeRotation();
        applyThemeColors(-1);
    }

    private void initializeRotation() {
        Display display;

        // Stores the current display rotation in lastRotation.
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means the swatch has no color, so the control bar keeps its own
     * background. The foreground is passed on even when it is -1, in which case applyThemeColors
     * derives it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int lastRotation = -1;

    /**
     * Hands the activity's playlist to the manager through setCurrentPlaylist before starting the
     * SAVE action; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio235712.PlaylistManager.action.SAVE", null,
                this, Audio235712_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235712_playlist.json");
        Audio235712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file no older than maxAge; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.BelvoBex.Audio235712.PlaylistManager.action.LOAD", null,
                this, Audio235712_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio235712_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // submenu check mark for shuffle and repeat
        MenuItem subMenuItem;
        MenuItem item;
        SubMenu submenu;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps the "off" item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle items leave handled false, so they also reach
     * super.onOptionsItemSelected. The repeat items count as handled only when a playlist exists;
     * otherwise the mode is left unchanged and the item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        AudioService service;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.stop:
                service = null;
                if (audioService != null) {
                    service = audioService;
                }
                if (service != null) {
                    // The stop intent uses the service's own action string and class, so it
                    // reaches the running service.
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // restoreListScroll can return to it.
                saveListState();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text is built in this order: the service's now-playing text unless it
                // equals no_track, followed by the URI of a remote current item; otherwise
                // describeItem on the playlist's current item; and, when still empty, the
                // listening_to text around the default label.
                String message = "";

                // grab the details of the track that is playing
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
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
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * For expandable lists, resynchronizes with the manager's stored status: after an EXPANDED
     * status the list is expanded again, and after SAVED it is reloaded with the 24-hour limit.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio235712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service unless it is already bound or a bind is pending, binds the cache
     * service, registers the three receivers if they are not registered, and refreshes the
     * controls. Each registration is undone in onStop, so these calls are paired with onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action with BIND_AUTO_CREATE creates the audio service if it is not
            // running; onServiceConnected then hands it over.
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvoBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvoBex.Audio235712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvoBex.Audio235712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, unregisters the receivers, drops the cached title and
     * seek bar views so they are looked up again, and stops the refresh animation and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio235712_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are found again on the next use, because setTrackTitle and updateControls look
        // them up when these are null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlink();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so restoreListScroll has a recent value.
        saveListState();
        retainingInstance = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the dialog with empty info, so the user
     * still sees the title and description.
     */
    class TrackInfoErrorRunnable implements Runnable {

        Audio235712 activity;
        AudioItem item;

        TrackInfoErrorRunnable(Audio235712 act, AudioItem curItem) {
            super();
            activity = act;
            item = curItem;
        }

        @Override
        public void run() {
            activity.showTrackInfoDialog(item, TrackInfo2.empty());
        }
    }

    /**
     * Builds the text "title (album, artist, year)" and leaves out the empty parts and their
     * commas; a remote item gets its URI added after a space. Without a title, the URI alone is
     * used. For example, title "Intro" with only artist "Band" gives "Intro (Band)". The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String sub = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String description = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDescription = description != null && description.length() > 0;
                if (haveAlbum || haveArtist || haveDescription) {
                    sub = title + " (";
                    if (haveAlbum) {
                        sub = sub + album;
                        if (haveArtist) {
                            sub = sub + ", " + artist;
                        }
                        if (haveDescription) {
                            sub = sub + ", " + description;
                        }
                    } else if (haveArtist) {
                        sub = sub + artist;
                        if (haveDescription) {
                            sub = sub + ", " + description;
                        }
                    } else if (haveDescription) {
                        sub = sub + description;
                    }
                    sub = sub + ")";
                } else {
                    sub = title;
                }
                if (item.isRemote()) {
                    if (sub.length() > 0) {
                        sub = sub + " ";
                    }
                    sub = sub + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    sub = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, sub);
    }

    /**
     * Managed dialogs are created once and then refilled in onPrepareDialog on each showDialog
     * call. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the fetch.
     * TRACK_INFO inflates the info layout, keeps it in trackInfoView, and clears showingTrackInfo
     * on OK or cancel. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DialogIds.GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Acts only while a fetch is running; the dialog is removed so the
                                // next request builds it again.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DialogIds.GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            case DialogIds.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int clickId) {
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
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display. For TRACK_INFO it fills the title, using a fallback string when
     * the title is empty, and shows each of the artist, album, year, stream and description
     * sections only when its text is non-empty. For GETTING_TRACK_INFO it starts the fetch that
     * fits the item: a stream lookup for live streams, an asset reader for packaged files, or a
     * stream reader for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogIds.TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    field = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    field = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    field = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling at once would measure the old content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    }
                }
                break;
            case DialogIds.GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is looked up only when its URL is non-null and differs
                        // from lastBadUrl; otherwise the dialog opens at once with empty info.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.Listener listener = new Audio235712$16(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio235712$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                AssetFileDescriptor afd = null;
                                String fileName = item.uri;
                                // The asset path is the playlist folder plus the URI. For example,
                                // "a.mp3" with no playlist gives "Audio235712/playlist_1/a.mp3",
                                // the same folder used when the playlist is built.
                                String folder = playlist != null ? playlist.folder : "Audio235712/playlist_1";
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio235712$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the base
     * class finishes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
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
     * The receiver fields are non-null only between registration in onStart and unregistration in
     * onStop, which is how each method decides whether registration still has to be done.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shows the idle state whenever there is no service or the service holds another list: the
     * seek bar is disabled at 0, both times read "0:00", the title is no_track, the blink stops
     * and the rows redraw. Otherwise the bar is enabled and set from the service's duration and
     * position. The update loop is scheduled while playing, and a seek listener is installed
     * before the play and pause buttons are updated.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text;
                int max;

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when the view has not been looked up yet, when no
                    // status is shown, or when it reads no_track, so an error message set by the
                    // receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    text = "0:00";
                    int progress = audioService.getPosition();
                    // A position of -1 means no position is known, so the bar and the label show
                    // zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    max = audioService.getDuration();
                    text = "0:00";
                    if (max != -1) {
                        text = TimeFormatter.format(max);
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop of progressUpdater, which keeps rescheduling
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; setProgress calls from the updater and the
                                // broadcasts report fromUser false, so they never feed back into
                                // seekTo. A drag while another list plays only moves the label.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Keeping the text in statusText lets onSaveInstanceState store it and onCreate show it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the timer and forces the time label visible, since the timer may have stopped while
     * the label was hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whatever its playback state;
     * "playing" here means "belongs to this list".
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * SHUFFLE only recolors the button to themeColor and keeps the current drawable. SEQUENTIAL
     * and any other mode restore the shuffle icon tinted with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton;
        int resId;
        int color = indicatorColor;

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(getResources().getDrawable(resId));
                    color = indicatorColor;
                    imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = themeColor;
                    imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(getResources().getDrawable(resId));
                    imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unlisted modes show the repeat icon in indicatorColor, ONE_TRACK shows the
     * repeat-one icon in themeColor, and ALL_TRACKS shows the repeat icon. For ALL_TRACKS the
     * second setColorFilter call replaces the colorPrimary filter, so the visible tint is
     * themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView;
        int resId;
        int color = indicatorColor;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default:
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    color = indicatorColor;
                    imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    color = themeColor;
                    imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds another list. STATE_CHANGED maps the new
     * state onto the controls and then redraws the rows. POSITION_CHANGED moves the bar and the
     * time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name; a null or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the pause button and resets the time right away, so the
                    // controls react before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The elapsed time blinks while paused; stopBlink ends it in the other
                        // states.
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clears the title after a stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // After playback has stopped, a new text does not replace a shown title other
                    // than no_track: the title is set to empty instead.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handler() takes the looper of the thread constructing the activity, the main thread, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the bar and the label to the service's position once per second. A position of -1
     * shows "0:00". The runnable posts itself again only while the service is still playing, so
     * pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;
            String text;

            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(progress);
                        text = "0:00";
                        setCurrentTime(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist to index first, so the row shows as current even when nothing plays. The
     * item is then taken from the adapter; with an item and a service, the playlist goes to the
     * service with autoplay off, and a play intent carries the index. The title view is dropped so
     * it is looked up again. If the service is not bound yet, bindService is called;
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem selectedItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        logEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the playlist to the service and starts from the playlist's current index, or 0
     * when there is no playlist. Previous and next go to the service when it holds this list;
     * otherwise they only move the local index and redraw the rows, without playing. The shuffle
     * button toggles between the two modes, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Takes the service from the binder, refreshes the controls and restarts the blink for a
     * paused track of this list. If the service holds a non-empty list isSameAs this one, the
     * activity adopts the service's object so that both share one current index and state. A
     * non-empty different list is left playing. An empty or missing list is replaced by this one.
     * Any waiting autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Playlist playlist2;
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            AudioService s = null;
            if (audioService != null) {
                s = audioService;
            }

            if (playlist != null && s != null) {
                playlist2 = s.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    // After this assignment both sides refer to the same Playlist object, so index
                    // changes made by either are visible to the other.
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        s.startIndex = 0;
                        s.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    s.setPlaylist(playlist);
                    s.startIndex = 0;
                    s.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service connection is lost; only the bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at "audio_cache.dat", then starts merging in this activity's own
     * cache file named by CACHE_SAVE_FILE_NAME, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge(CACHE_SAVE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private AudioCacheService cacheService;
    private TrackInfoLoader cacheRequest;
    private CacheSyncTask cacheTask;

    /**
     * Each tick flips the elapsed-time label between visible and invisible; the timer starts while
     * this list's track is paused and stops through stopBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }

    );

    private boolean blinkOn = false;

    /**
     * Taken from the "AutoPlayTrack" extra, with -1 meaning none. Whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a reported
     * PHONE_TYPE_NONE blocks ringtone actions.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) there is no runtime check for writing system settings,
     * so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * For a valid row, adds the track info item and then the allowed sound and share items. The
     * ringtone item also requires telephony. Each entry uses the row position as its item id and
     * an action group as its group id, which onContextItemSelected decodes. A null item still gets
     * the other entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id selects the action; an id of -1 and
     * unknown groups go to super. Every handled group returns true, even when its action did
     * nothing, such as pause for a track that is not current.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        // The track to query is stored in pendingItem before showDialog, because
                        // onPrepareDialog reads it to start the fetch.
                        AudioItem pending = playlist.getItem(index);
                        if (pending != null) {
                            pendingItem = pending;
                            showDialog(DialogIds.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        // The sound request codes 1, 2 and 3 match the group ids. The system
                        // settings check runs first, and setSoundWithPermission then checks the
                        // storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        String message;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem pending = playlist.getItem(index);
                            if (pending != null) {
                                message = describeItem(pending);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, defaultColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio235712.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio235712.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CACHE_CANCEL_GROUP_ID:
                    // Cancelling needs the bound cache service; without it the menu action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Builds an AudioService play intent with the index, the playlist id, the
                // manager's prefix and the title, plus a PendingIntent that reloads the saved
                // playlist. The play intent is then wrapped in a PendingIntent that the cache
                // service fires once the download finishes. When the cache service is not bound,
                // the same request is sent as a DOWNLOAD intent with autoplay on.
                case CACHE_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents with equal intents and the same request code
                            // would be treated as the same one.
                            int requestId = IdGenerator.next();
                            Playlist cp = playlist;
                            String trackTitle = audioItem.title;
                            boolean needSave = false;
                            String name;

                            Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                            if (cp != null) {
                                playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", cp.id);
                            }
                            name = Audio235712_PlaylistManager.getPrefsPrefix();
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", name);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.BelvoBex.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio235712_PlaylistManager.createLoadIntent(this,
                                    "Audio235712_playlist.json");
                            PendingIntent onLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", onLoadIntent);

                            PendingIntent onDownload = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (onDownload != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, needSave, true, onDownload);
                                } else {
                                    Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", onDownload);
                                    startService(downloadIntent);
                                }
                                logEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio235712.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case PLAY_GROUP_ID:
                case RESUME_GROUP_ID:
                    playTrack(index);
                    logEvent();
                    getActivityTitleForAnalytics();
                    break;
                case CACHE_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent intent;
                            // Uses the bound cache service directly when available; otherwise a
                            // DELETE intent starts the service to remove the entry.
                            if (cacheService == null) {
                                intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case PAUSE_GROUP_ID:
                    if (audioService != null) {
                        boolean handled = false;
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service is playing.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                handled = true;
                            }
                        }
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP_ID:
                    if (audioService != null) {
                        boolean handled = false;
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                handled = true;
                            }
                        }
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case RESET_GROUP_ID:
                    // For the current track of the playing list, the reset seeks to 0 and zeroes
                    // the cached size; for other rows it only zeroes the size, and only when the
                    // cache service is bound. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                handled = true;
                            }
                        }
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            handled = true;
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    /**
     * Keys used by onSaveInstanceState and read back in onCreate; changing one loses the matching
     * saved value on the next recreation.
     */
    final private static String LISTENING_INFO_AUDIO_ITEM = "GettingTrackInfo";
    final private static String LISTENING_INFO_LAST_BAD_URL = "LastBad7Html";

    final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String STATUS_TEXT = "StatusText";
    final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String TRACK_INFO_YEAR = "TrackInfoYear";
    final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; other ids fall
     * through to super.
     */
    static class DialogIds {
        private DialogIds() {
        }

        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Context menu group ids. Values 1, 2 and 3 also serve as the permission request codes for
     * ringtone, notification and alarm.
     */
    final static int RINGTONE_GROUP_ID = 1;

    final static int NOTIFICATION_GROUP_ID = 2;

    final static int ALARM_GROUP_ID = 3;

    final static int SHARE_GROUP_ID = 4;

    final static int TRACK_INFO_GROUP_ID = 6;

    final static int CACHE_DOWNLOAD_AND_PLAY_GROUP_ID = 11;

    final static int CACHE_DOWNLOAD_GROUP_ID = 12;

    final static int CACHE_CANCEL_GROUP_ID = 13;

    final static int PLAY_GROUP_ID = 14;

    final static int RESUME_GROUP_ID = 15;

    final static int PAUSE_GROUP_ID = 16;

    final static int STOP_GROUP_ID = 17;

    final static int RESET_GROUP_ID = 18;

    final static int CACHE_DELETE_GROUP_ID = 19;

    /**
     * This activity's cache file, passed to startLoadAndMerge after the cache service is pointed
     * at "audio_cache.dat".
     */
    final static String CACHE_SAVE_FILE_NAME = "Audio235712_cache.dat";
}
