/*
 * Shows a playlist of audio tracks, built from resource arrays, in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService keeps per-track download
 * records. onCreate either builds the playlist inline or asks Audio237026_PlaylistManager to load
 * or expand a saved copy; the manager answers with local broadcasts, and PlaylistManagerReceiver
 * then adopts the shared playlist and syncs it into the service. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so audioService and cacheService may be
 * null whenever a method runs. Buttons and menus mostly send intents to the service, shuffle and
 * repeat modes persist in shared preferences, and the track-info dialog is filled by background
 * tasks whose callbacks end in showTrackInfo.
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

public class Audio237026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name by lower-casing the literal and appending a suffix, which
     * gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound-type codes used by setAsSound and SetRingtoneService (1 ringtone, 2
     * notification, 4 alarm) to a localized label. Any other code throws IllegalArgumentException,
     * so callers must pass one of these three. The codes skip 3 because context-menu group 3 is
     * turned into 4 before it reaches here.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Builds share text of the form "title (artist, album, year)" and leaves out empty parts. With
     * title "Song", no artist, album "LP" and year "1999" it gives "Song (LP, 1999)". A title with
     * no other fields gives just "Song". A remote item also gets its URI appended. With no title
     * the URI stands alone, and a null item gives an empty description. The result always goes
     * through the listening_to format string, even when the description is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            boolean hasTitle, hasArtist, hasAlbum, hasYear;

            String title = item.title;
            hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // The chain below joins whichever fields are present with ", " in that fixed
                // order.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Remote tracks also carry their URI, so the shared text names where the stream
                // lives; it is joined with a single space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // Without a title the URI becomes the description; a null or empty URI leaves it
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the text in statusText even when the view is missing. The value is saved in
     * onSaveInstanceState and compared against the no_track string by updatePlaybackUi and the
     * receivers. The view is looked up lazily and cached; playTrack and onStop set titleView back
     * to null to force a fresh lookup.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up and caches the current-time view on first use. The same view is toggled by the
     * blink timer, so both must refer to one TextView.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lazily looks up and caches the total-duration label in the same way as the current-time
     * label.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount
     * reports a different state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so the check
     * short-circuits. From M onward, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean preMarshmallow = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        return preMarshmallow || Settings.System.canWrite(this);
    }

    /**
     * Assumes a phone is present when TelephonyManager is unavailable. Otherwise it reports false
     * only for PHONE_TYPE_NONE. The context menu uses it to hide the ringtone entry, and
     * setAsSound uses it to refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Set while the track-info dialog is on screen and cleared by its OK button or cancel. It is
     * saved across recreation so onPrepareDialog knows whether to fill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Text sections of the track-info dialog, filled by fillTrackInfo and carried through the
     * instance-state bundle. A null or empty value hides that section's heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched; it is non-null while the progress dialog is up. It is
     * saved as a parcelable, so a recreated activity sees it in onCreate and the fetch restarts
     * when the dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Stream URI compared by hasNewHtml and saved under "LastBad7Html". It is volatile so that a
     * write on another thread is seen on the main thread without locking.
     */
    volatile String lastBadHtml;

    /**
     * True when html is non-null and differs from lastBadHtml. onPrepareDialog uses it to skip a
     * metadata fetch for a live stream whose URI equals lastBadHtml and to show the bare info
     * dialog at once.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service to turn the file name into a path. Null or empty names count as
     * missing. It touches the file system, which is why the cache task calls it from its
     * background method.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Compares against TrackInfo2.empty() by reference, so only that shared instance or null
     * counts as no metadata. Without metadata the dialog shows only the item title and
     * description. Artist, album and year are always cleared here, so those sections stay hidden
     * in onPrepareDialog.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line. For example,
            // item "Radio One" with song "Tune" gives "Radio One", an empty line, then "Tune".
            trackTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;
            // Each stream statistic goes on its own line: online/offline status from info.status
            // (non-zero means online), current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Entry point for the info-loading callbacks. It clears pendingTask and pendingItem straight
     * away, so the progress dialog's cancel listener and onSaveInstanceState no longer see a fetch
     * in flight. The dialog work is posted to the handler so that it runs on the main thread
     * whichever thread the callback came from; if the handler is null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the managed progress dialog rather than just hiding
                    // it, so the next showDialog(DIALOG_GET_TRACK_INFO) goes through
                    // onCreateDialog and onPrepareDialog again and starts a fresh fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // The fields must be filled before showDialog, because onPrepareDialog reads
                    // them when the dialog is shown.
                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint. SHUFFLE only
     * changes the tint and keeps the current drawable. The colours come from applyToolbarColors.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton im = findViewById(R.id.indicator_shuffle);
        if (im != null) {
            switch (mode) {
                case SEQUENTIAL:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * These starting values are overwritten by applyToolbarColors, which onCreate calls, so icons
     * tinted later use the theme's colours.
     */
    private int activeColor = ~0x20000000;
    private int inactiveColor = ~0x20000000;

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * icon, persists the choice and shows any feedback. When shuffling, the service playlist is
     * reshuffled only if it is absent from p or hasSameOrder reports a different order. After
     * onServiceConnected both references may be the same object, and that object must not be
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        AudioService s = audioService;
        Playlist p = playlist;

        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }

        Playlist svcPlaylist = (s != null) ? s.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((p == null) || !svcPlaylist.hasSameOrder(p)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Saved under "PLAYLIST_MODE" as the enum constant's name. loadShuffleMode reads it back
        // with valueOf, so renaming a constant would make an old stored value throw.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // next reads it.
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable, while ALL_TRACKS, OFF and any other mode share the
     * plain repeat drawable and differ only in tint. The active tint marks any repeating mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView im = findViewById(R.id.indicator_repeat);
        if (im != null) {
            switch (mode) {
                case ALL_TRACKS:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    im.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setRepeatMode call
     * rather than through its playlist. The local playlist is updated too, and the choice persists
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        AudioService s = audioService;
        Playlist p = playlist;

        if (s != null) {
            s.setRepeatMode(mode);
        }

        if (p != null) {
            p.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Reuses one Toast so that quick successive messages replace the text instead of queueing.
     * Null or empty messages are ignored.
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
     * Starts at -1 and is set in onCreate from LabelFormatter's default. It is passed to
     * LabelFormatter.getLabel to build share text when no track text is available.
     */
    int accentColorIndex = -1;
    private Toast toast = null;

    /**
     * Static helper shared by every instance of the activity and used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Starting value for the menu toggles below. These private fields are only read in this class,
     * so every sound and share option stays offered.
     */
    private static boolean defaultEnabled = true;

    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;
    /**
     * When true, track 0 starts once both the playlist and the service are ready. onCreate sets it
     * false. onServiceConnected and refreshPlaylistView consume it and clear it.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is managed by Audio237026_PlaylistManager (loaded, expanded and saved
     * as JSON) rather than built inline. The value survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTitleText, kept so it can be saved and compared with the no_track
     * string.
     */
    private String statusText;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every show.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Current phase of the blinking clock; each blink tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Null until audioConnection connects and set back to null in onDestroy, so callers check it
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the service's playback state. It returns whether any record changed, so
     * onPostExecute refreshes the list only when needed. The activity field must be set before
     * execute, and isCancelled is polled on each track so onStop can stop it early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio237026 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist p = activity.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if ((p == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService s = activity.cacheService;
                }
            } else {
                Playlist previousPlaylist;
                AudioItem previousItem;
                boolean same;

                // Both preferences are read once per run, so a change made mid-run applies only to
                // the next run.
                boolean downloadEnabled = CachePrefs.isCacheEnabled();
                boolean queueTracks = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item matters only when the service is playing this
                    // same playlist. Otherwise previousItem is the empty item, so no track matches
                    // last below.
                    same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    previousItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String address = item.uri;
                        // True only for the track the service is currently on.
                        boolean last = (item.isSameAs(previousItem));

                        if (activity.cacheService.containsItem(address)) {
                            CacheItem ci = activity.cacheService.getCacheItem(address);

                            // A record flagged as cached loses the flag when caching is disabled
                            // or its file no longer exists.
                            if (ci.cached) {
                                boolean hasValidFileName = (downloadEnabled && activity.cachedFileExists(ci.fileName));

                                if (!hasValidFileName) {
                                    activity.cacheService.setItemFlag(address, false);

                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasValidFileName = (downloadEnabled && activity.cachedFileExists(ci.fileName));

                                if (hasValidFileName) {
                                    activity.cacheService.setItemFlag(address, true);
                                } else {
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // When auto-download is on, queued tracks go to the downloader,
                            // skipping tracks that are not cacheable or are live streams. A
                            // PLAYING or STREAMING mark on any track other than the service's
                            // current one is downgraded to STOPPED, so only one row looks active.
                            CacheItem.CacheState state = ci.state;
                            if (queueTracks && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                if (!same || !last) {
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while the service plays, and PAUSED when paused. When neither applies,
                        // continue leaves the record unchanged.
                        if (same && last) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }

                            activity.cacheService.setItemStatus(address, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file-flag checks run; playback marks
                    // are left as they are.
                    previousPlaylist = activity.playlist;
                    int n = previousPlaylist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = previousPlaylist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.cacheService.containsItem(address)) {
                                CacheItem ci = activity.cacheService.getCacheItem(address);
                                if (ci.cached) {
                                    boolean hasValidFileName = (downloadEnabled && activity.cachedFileExists(ci.fileName));

                                    if (!hasValidFileName) {
                                        activity.cacheService.setItemFlag(address, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidFileName = (downloadEnabled && activity.cachedFileExists(ci.fileName));

                                    if (hasValidFileName) {
                                        activity.cacheService.setItemFlag(address, true);
                                    } else {
                                        activity.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. It redraws the list only if the task was not cancelled,
            // something changed and the RecyclerView exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

    private PlaylistCacheTask cacheTask;

    /**
     * Records the pending request in permissionType and permissionTrackIndex so the rationale
     * dialog and onRequestPermissionsResult can finish it later. With storage permission already
     * granted, it sets the sound at once and clears the record. Otherwise it either explains first
     * (when the system asks for a rationale) or requests directly, and in both cases it returns
     * with the record still set.
     */
    private void checkWriteStoragePermission(int type, int index) {
        permissionType = type;
        permissionTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons, telling them apart by which; a refusal
                // or cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is permissionType (menu group 1 to 3),
                                        // which onRequestPermissionsResult maps back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio237026.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                        break;
                                    default:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // No rationale is needed, so the system prompt is shown directly; the answer arrives
            // in onRequestPermissionsResult with type as its request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Menu groups 1-3 map to ringtone, notification and alarm sound types
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }

        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQUEST_CODE = 50;

    /**
     * A value of -1 in either field means no permission flow is pending.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream, and that a ringtone has a phone to ring. It then hands
     * the item, the playlist folder and the type to SetRingtoneService, which reports back through
     * the RINGTONE_SET and ERROR broadcasts. Each failed check shows a long toast and stops.
     * soundType uses the 1/2/4 codes of getSoundTypeName.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are still
                    // allowed on devices without a phone.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Bound cache service, or null before cacheConnection connects.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts it once refreshItem is found, and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * bindRequested stops onStart and playTrack from binding a second time while a bind is in
     * flight. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the service through the binder's serviceRef, which can yield null, so later steps
     * check audioService. The order matters: controls are redrawn first, then the playlists are
     * reconciled, pending autoplay runs, and the mode icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName namePlayer, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                // An empty or missing service playlist takes this activity's playlist without
                // starting playback.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }

                // A pending autoplay index from the launching intent takes precedence over
                // playFirstTrack. Both are cleared so the start happens only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName namePlayer) {
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache data file is selected before the merge of this activity's own cache
     * file starts. cacheService then serves cachedFileExists, the cache task and the download
     * context actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName namePlayer, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio237026_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName namePlayer) {
            cacheBound = false;

            // The info loader reference is dropped together with the cache binding.
            currentTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label, so a paused track shows a blinking clock.
     * stopBlinking stops the timer and forces the label visible, so stopping during the hidden
     * phase does not leave it blank.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and clock once, then posts itself again after 1000 ms while the service
     * reports playing. The chain ends on the first tick after playback stops. A position of -1
     * means unknown and shows 0:00; the -1 passed to setProgress is clamped by the seek bar to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    boolean stillRunning = audioService.isPlaying();
                    if (stillRunning) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set in onCreate and dereferenced directly by several methods, which therefore must not run
     * before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. After onServiceConnected or a sync it may be the same object
     * the service plays.
     */
    private Playlist playlist;

    /**
     * Hands newPlaylist to the service while keeping the service on its current track. If the
     * service holds a playlist that neither equals the activity's playlist nor isSameAs
     * newPlaylist, the method returns and leaves the service untouched. Otherwise newPlaylist
     * takes the service's playback state and, when needed, its current index before being
     * installed with startIndex 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only if it is valid in the new playlist and
                    // still points at the same item. Example: the service is on index 3, but after
                    // reshuffling index 3 holds another track; the current item is then searched
                    // by identity and then by URI, and if it is found at 5 the new playlist's
                    // current index becomes 5. A -1 result leaves the index unchanged.
                    if ((newIndex == -1) || !newPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays named in
     * the extras and to save it afterwards. A skeleton playlist carrying the folder, the current
     * modes and the owner class is handed over through the manager's static slot, which is set
     * before startService. The reply comes back as PLAYLIST_EXPANDED or as an ERROR with status
     * ERROR_EXPANDING, and both stop the refresh spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237026.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio237026_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Audio237026/playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio237026_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237026_track_files);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237026_track_titles);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237026_track_descriptions);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237026_track_types);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237026_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. Pending autoplay runs only when the service is stopped, or paused on a
     * different playlist, so it never interrupts playback in progress. autoPlayTrackIndex is
     * cleared whether or not it played. Without a service both flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237026));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (playFirstTrack) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences file used for the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode falls back to OFF, the playlist and
     * service fallbacks run only if getSharedPreferences returns null.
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
     * Same precedence as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF. A stored string that names no constant makes valueOf throw
            // IllegalArgumentException.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, and the same valueOf rule applies.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads the index saved by saveScrollPosition from this activity's private preferences. The
     * default of 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row so that restoreScrollPosition can return to it.
     * NO_POSITION, as with an empty list or no fully visible row, is stored as 0. The playlist's
     * playback state and current index are written alongside when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    Playlist p = playlist;
                    if (p != null) {
                        editor.putString("playerState", p.playbackState.name());
                        editor.putInt("currentTrack", p.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Called once per dialog id until removeDialog; the content is filled on every show by
     * onPrepareDialog. The info dialog clears showingTrackInfo on OK or cancel. Cancelling the
     * progress dialog cancels the pending task and removes the dialog, so the next request builds
     * a fresh one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return dialog;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the progress view if the item exists and always clears the deferred flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237026_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Records the pending request and asks the user. A yes opens the system write-settings screen
     * for the package with request code 50, and onActivityResult then re-checks the permission and
     * continues with the storage check. A no, any other button or a cancel clears the record.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionType = type;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BelvoBex"));
                                startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's. It gates
     * seeking, transport actions and every AudioServiceReceiver update, so playback of another
     * playlist does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService s = audioService;
        Playlist p = playlist;
        return (s != null) && (p != null) && p.isSameAs(s.getPlaylist());
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter and returns if
     * the adapter has none. With a service it installs the playlist and sends the play intent with
     * TRACK_INDEX through startService, so playback outlives the binding, and it binds first if
     * needed. Without a service only the index moves. recyclerView must already be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next setTitleText look the view up again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service is on this playlist; play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean busy = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (busy) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (busy) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it is not cached yet, then zeroes it and the clock.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Rebuilds the whole control bar from the service's state. When the service is absent or on
     * another playlist, everything is reset to zeros and no_track and the method returns.
     * Otherwise the seek bar range becomes the track duration, the clock and total time are set (a
     * value of -1 shows 0:00), progress updates are scheduled while playing, and a fresh seek
     * listener replaces the previous one.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean idle = (audioService == null) || !isPlayingCurrentPlaylist();

            if (idle) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing meaningful is shown yet, so text already
                // set from NOW_PLAYING_TEXT broadcasts is not overwritten.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service is on this playlist; the clock
            // label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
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

            // audioService is non-null here because the idle branch above returned when it was
            // null.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelvoBex.Audio237026.PlaylistManager.action.SAVE",
                null,
                this,
                Audio237026_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237026_playlist.json");

        Audio237026_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private TrackInfoLoader currentTask;

    /**
     * Asks the manager to read the JSON file, passing the age limit through. It replies with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver answers by expanding the
     * playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvoBex.Audio237026.PlaylistManager.action.LOAD",
                null,
                this,
                Audio237026_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237026_playlist.json");
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A dominant colour of -1 means none was found, so the control bar keeps its background; the
     * icon and text colours are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int bodyTextColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout root = findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    private int toolbarColor;

    /**
     * With bodyTextColor -1 the active colour comes from the toolbar theme's text colour, and it
     * keeps its previous value if no toolbar theme is set. The inactive colour is derived from it
     * through getIconColor, or equals it without a theme. Transport icons and texts get the active
     * colour. Shuffle and repeat start inactive until updateModeIcons tints the enabled ones.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView im = findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        im = findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        im = findViewById(R.id.prev);
        if (im != null) {
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        im = findViewById(R.id.next);
        if (im != null) {
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        im = findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        im = findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same listener receives both the positive and the negative button; callers tell them
     * apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, positive)
                .setNegativeButton(android.R.string.no, positive)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    /**
     * Negative indices are ignored; any other index starts that track.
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
     * Each entry uses its group id for the action and its item id for the track index, which
     * onContextItemSelected decodes. The track-info entry (group 6) is added only for a non-null
     * item. The ringtone entry also needs telephony. Invalid indices give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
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

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Prev and next go to the
     * service when it is on this playlist; otherwise only the local current index moves and the
     * list redraws, without playback. Shuffle toggles between its two modes. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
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

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

    /**
     * An item id of -1 is not a track entry and goes to super. Otherwise the group id picks the
     * action for the track at itemId. Handled groups return true and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 first make sure system settings can be written (API 23 and up), then check
        // storage permission, then call setAsSound. The same group number serves as both the
        // permission type and the request code.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String subject = describeTrack(track);
                            // Falls back to the label-based text when the description comes back
                            // empty.
                            String text = (subject.length() == 0)
                                    ? getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColorIndex)) : subject;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Builds a play intent carrying the track index, playlist id, manager action prefix,
            // title and a pending intent to reload the saved playlist, and hands it to the cache
            // as the action to run when the download finishes. The two PendingIntents get separate
            // codes from IdGenerator, so neither replaces the other or an earlier one.
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio237026_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio237026_PlaylistManager.createLoadIntent(this, "Audio237026_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // With flags 0, an existing PendingIntent with the same request code and
                        // an equal intent would be returned instead of a new one; the fresh
                        // request code avoids that.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache starts the download directly. Otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY set and the play
                            // intent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", track.uri);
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
            // Plain download without autoplay, skipping tracks that are not cacheable or are live
            // streams; it goes through an intent when the cache is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelvoBex.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen
                // track is its current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // When the chosen track is the one currently playing, playback also rewinds to 0.
                // In both branches a bound cache service has the track's size reset to 0, and the
                // list redraws.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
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
            // Deletes the track from the cache, directly when bound or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelvoBex.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFromCache(track.uri);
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
     * The share item is forced into the action bar with its icon when sharing is enabled and is
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and then a
     * spinner deferred through progressPending is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items apply the mode but leave handled false, so the superclass also sees them.
     * Repeat items act only with a playlist. Share prefers the service's now-playing text plus the
     * URI of a remote item, then describeTrack on the playlist's current item, and finally the
     * label-based fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share: {
                String subject = "";
                AudioService s = audioService;

                if ((s != null) && s.hasTrack()) {
                    String playing = audioService.getNowPlayingText();
                    if ((playing != null) && (playing.length() > 0) && !playing.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, playing);
                    }

                    AudioItem item2 = s.getCurrentItem();
                    boolean hasWebUrl = (item2 != null) && item2.isRemote();

                    if (hasWebUrl) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }

                        subject += item2.uri;
                    }
                } else {
                    Playlist p = playlist;
                    if (p != null) {
                        if (p.getCurrentIndex() != -1) {
                            AudioItem item2 = p.getCurrentItem();
                            subject = describeTrack(item2);
                        }
                    }
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, LabelFormatter.getLabel(this, accentColorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // Returns true when handled here and the superclass's answer otherwise.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * The write-settings screen's result code is not used; canWriteSettings is checked again
     * instead. With a pending request the flow continues into the storage-permission check, and
     * without the permission the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SYSTEM_SETTINGS_REQUEST_CODE:
                boolean granted = canWriteSettings();
                if (granted) {
                    if ((permissionType != -1) && (permissionTrackIndex != -1)) {
                        checkWriteStoragePermission(permissionType, permissionTrackIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Binds the audio service with a START intent. BIND_AUTO_CREATE creates the service if needed,
     * and bindRequested prevents a second bind before onServiceConnected. Each receiver is
     * registered with the local broadcast manager only while its field is null, and onStop nulls
     * them, so repeated starts never register twice. The final updatePlaybackUi usually shows the
     * idle state until the service connects and redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);

            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelvoBex.Audio237026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Playback started through
     * startService keeps running after the unbind. Cached views are dropped so they are looked up
     * again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio237026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    /**
     * Cancels any info fetch so its callback does not try to show a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position whenever the activity leaves the foreground and clears the retain
     * flag set during configuration changes.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adLayout);
    }

    /**
     * Order matters here. The local broadcast manager must exist before onStart registers the
     * receivers. The control bar is inflated before its buttons are wired. The RecyclerView is set
     * up before the playlist is shown. Dialog state is restored before the load age is chosen. The
     * theme colours are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237026_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton im = findViewById(R.id.prev);
        if (im != null) {
            im.setOnClickListener(this);
        }

        im = findViewById(R.id.next);
        if (im != null) {
            im.setOnClickListener(this);
        }

        im = findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setOnClickListener(this);
        }

        im = findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1) {
            accentColorIndex = LabelFormatter.getDefaultLabelId(this);
        }

        // True when the info dialog was showing or a fetch was in progress before recreation; it
        // feeds the choice of load age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track to autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built inline and shown at once. When the manager is busy, its result
        // arrives later as a broadcast, so only the flags and the refresh spinner are restored
        // here.
        if (!Audio237026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237026_track_types, R.array.Audio237026_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is reloaded unless track info is being shown
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // A limit of 0 is passed instead when the info dialog was showing or a fetch was
                // pending before recreation.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Audio237026/playlist_22";
                builder = builder.fromResources(this, R.array.Audio237026_track_files, R.array.Audio237026_track_titles, R.array.Audio237026_track_descriptions, R.array.Audio237026_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237026_track_types, R.array.Audio237026_track_files);

                // Flags restored from saved state are kept; they are recomputed only on a fresh
                // start.
                needRefreshAction = playlistExpandable;
            }

            if (Audio237026_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display at creation time.
            lastRotation = display.getRotation();
        }

        // Passing -1 uses the theme's colours until onToolbarSwatchReady supplies a body text
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty, and only the
     * description section restores the saved scroll offset. For the progress dialog, the fetch
     * starts here rather than in onCreateDialog, so every show, including one after recreation,
     * begins a new fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its new text; an immediate scroll would be clamped to the old
                            // content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem track = pendingItem;
            if (track != null) {
                // Live streams fetch stream metadata through StreamInfoTask2, unless the URI
                // equals lastBadHtml; in that case the dialog opens at once with
                // TrackInfo2.empty(), which fillTrackInfo treats as no metadata.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingItem = track;

                        StreamInfoTask2.Listener listener = new TrackLoadCallback(this, track);

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }

                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingItem = track;

                TrackInfoCallback listener = new TrackInfoSuccessCallback(this, track);

                // Bundled assets are opened by path and read by AssetInfoTask. Every other track
                // is read from its URI by StreamInfoTask, and both report to the same success
                // callback.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = track.uri;
                        String folder = (playlist != null) ? playlist.folder : "Audio237026/playlist_22";
                        // The folder prefixes the URI unless it is null or empty; folder
                        // "Audio237026/playlist_22" with URI "a.mp3" gives
                        // "Audio237026/playlist_22/a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch is abandoned and the info
                        // dialog shows just the title and description, posted to the main thread
                        // like a normal result.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);

                                    fillTrackInfo(track, null);

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // With no pending track, for example after a cancel raced this show, the error
            // runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio237026TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Runs before every display of the menu, so the check marks follow mode changes made through
     * the on-screen buttons. Any repeat mode other than the two named ones checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed by checkWriteStoragePermission; they
     * are turned into sound types 1, 2 and 4. A denial does nothing, and the pending record is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. If the manager last finished an expansion, it runs again;
     * if it last saved, the saved copy is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio237026_PlaylistManager.readStatus(this);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads back. The dialog's scroll offset is taken from
     * the live view only while the info dialog is showing; otherwise the last stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered for both the success and the error broadcast of SetRingtoneService; neither
     * branch does anything.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * For a loaded playlist, same is computed before the playlist is replaced. It is false without
     * a service or when the service holds an unrelated playlist, and true when the service has
     * none. The shared playlist is then adopted, the stored modes are reapplied over whatever the
     * file held, the service and view are synced, and the result is saved back. The service is
     * updated directly only when same is true, and the UI and pause blink are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = true;

                if (audioService == null) {
                    same = false;
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && !svcPlaylist.isSameAs(playlist)) {
                        same = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p2 = Audio237026_PlaylistManager.getSharedPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without saving here, since the expand
                // request already asked the manager to save. The spinner stops whether or not a
                // playlist came back.
                boolean same = true;

                if (audioService == null) {
                    same = false;
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && !svcPlaylist.isSameAs(playlist)) {
                        same = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p2 = Audio237026_PlaylistManager.getSharedPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.BelvoBex.Audio237026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.BelvoBex.Audio237026.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service is on this playlist, so another playlist's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrentPlaylist();

            if (!playingCurrent) {
                return;
            }

            // Preparing shows the new title and the pause button and zeroes the clock. Stopped
            // resets the seek bar and clears any real title. Playing redraws everything, including
            // the progress updater. Paused starts the blinking clock. The list always redraws
            // afterwards so row indicators follow the state.
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and clock directly without asking the
                // service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. When the service is stopped and a real title is
                // already shown, the new text is replaced by a blank title rather than shown.
                String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message; a null message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
}
