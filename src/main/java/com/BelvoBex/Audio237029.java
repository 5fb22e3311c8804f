/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, driving playback through a bound AudioService and cache bookkeeping through a bound
 * AudioCacheService. onCreate gets the local broadcast manager and then either builds the playlist
 * from resource arrays or asks Audio237029_PlaylistManager to load or expand it. In the second
 * case the finished list comes back through PlaylistManagerReceiver and the manager's static
 * current playlist. onStart binds both services and registers the receivers; onStop saves, unbinds
 * and unregisters them. Per-track context actions fetch track info into two managed dialogs, set
 * system sounds after permission prompts, share, and manage cached downloads.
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio237029 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Compared with the no_track string before a title from the service may replace it, and
     * written to the saved state so a recreated screen shows the same text at once.
     */
    private String statusText; // currently displayed track title
    /**
     * Read by isNewHtml to decide whether a live stream's uri needs a fresh info lookup; it is
     * carried across recreation under the saved-state key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * 0xffffffff is the "not chosen yet" value: onCreate replaces it with
     * LabelFormatter.getDefaultLabelId, and the result feeds LabelFormatter.getLabel for the
     * fallback share text.
     */
    int accentColor = 0xffffffff;

    /**
     * Root of the track info layout, inflated in onCreateDialog for dialog 2, filled in
     * onPrepareDialog and queried for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel; while true,
     * onPrepareDialog fills the dialog and the scroll offset is saved. When restored as true,
     * onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text: captured in onSaveInstanceState, restored in
     * onCreate and applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new
     * item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; an empty or null value hides that section's heading,
     * divider and text, and all six are kept in the saved state.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    private static boolean enabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it about this activity with
     * the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * True between onServiceConnected of playerConnection and onStop or a disconnect; playTrackAt
     * and onStart bind only while it is false.
     */
    private boolean serviceBound;
    /**
     * Marks a bind call whose connection has not arrived yet, so onStart does not bind a second
     * time; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Set when cacheConnection connects and cleared on unbind or disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the track resources need expanding by the playlist manager; then onRestart reloads
     * or re-expands and onStop saves the list. It is also kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private boolean startProgressWhenReady; // start progress icon in toolbar when menu is ready, i.e. in onCreateOptionsMenu()
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshItem stays null, so showRefreshAction only records startProgressWhenReady.
     */
    private boolean needsRefreshAction;

    /**
     * Pending system-sound request across the permission dialogs: the context-menu type (1, 2 or
     * 3) and the track position, with -1 in both meaning nothing pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Track list; onCreate dereferences it without a null check, so the layout must contain the
     * recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown on this screen; it may be a different object from the one the service plays,
     * and isPlayingPlaylist compares the two with isSameAs.
     */
    private Playlist playlist;
    /**
     * Item whose info is being fetched: set before showDialog(3) and cleared by showTrackInfo or
     * cancel. A non-null value is parcelled into the saved state so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while registered with localBroadcastManager: onStart
     * creates and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Obtained first in onCreate; onStart and onStop use it without a null check, so it must exist
     * before either runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshItem;

    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader pendingTrackRequest;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast so quick repeated taps replace the message instead of
     * queuing several.
     */
    private Toast toast = null;

    /**
     * Tint for the main control icons and texts; dimIconColor is the weaker tint for an inactive
     * shuffle or repeat indicator. applyThemeColors sets both.
     */
    private int iconColor = 0xdfffffff;
    private int dimIconColor = 0xdfffffff;

    /**
     * Track position from the starting intent's "AutoPlayTrack" extra, -1 for none; it is used
     * once, when the service connects or the playlist view is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Switches for the context-menu entries and the options-menu share item; each is also checked
     * again when its action is chosen.
     */
    private boolean ringtoneEnabledFlag = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareInContextMenu = true;
    private boolean shareInOptionsMenu = true;

    /**
     * Visibility the blinker gives the current-time text on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; background task callbacks use it
     * to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Running info lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ignores null or empty text; otherwise the shared Toast is created lazily with an empty
     * message and its text replaced, so only the latest message is on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. For example, with
     * lastBadHtml null any non-null uri gives true; with lastBadHtml equal to the uri it gives
     * false, and a null uri gives false.
     */
    private boolean isNewHtml(String newHtml) {
        boolean result = false;
        if (newHtml != null) {
            String badHtml = lastBadHtml;
            if (badHtml == null || !newHtml.equals(badHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Works out iconColor and dimIconColor and tints the controls. The value 0xffffffff means
     * "derive from the toolbar theme's text colour"; if that theme attribute is missing, iconColor
     * keeps its previous value.
     */
    private void applyThemeColors(int accent) {
        if (accent == 0xffffffff) {
            int theme_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme_attr != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_attr));
                iconColor = accent;
            }
        }
        else {
            iconColor = accent;
        }
        // The dim tint starts equal to the full tint and is only made weaker when a toolbar theme
        // exists to compute it from.
        dimIconColor = iconColor;
        int theme_res_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme_res_id != 0) {
            Context base = ThemeUtils.getThemedContext(this, theme_res_id);
            dimIconColor = ThemeUtils.getIconColor(base, iconColor);
        }
        // Each control is looked up and tinted only if it exists in the inflated layout, so a
        // layout without one of them still works.
        ImageView play_icon = (ImageView) findViewById(R.id.play);
        if (play_icon != null) {
            play_icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_icon = (ImageView) findViewById(R.id.pause);
        if (pause_icon != null) {
            pause_icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(iconColor);
        }
        TextView current_time = (TextView) findViewById(R.id.time_current);
        if (current_time != null) {
            current_time.setTextColor(iconColor);
        }
        ImageView prev_icon = (ImageView) findViewById(R.id.prev);
        if (prev_icon != null) {
            prev_icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next_icon = (ImageView) findViewById(R.id.next);
        if (next_icon != null) {
            next_icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start dim; updateShuffleIcon and updateRepeatIcon
        // later re-tint them to the full colour when their mode is active.
        ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(dimIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(dimIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView total_time = (TextView) findViewById(R.id.time_total);
        if (total_time != null) {
            total_time.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237029_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with this activity and the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A popularColor of 0xffffffff leaves the controls bar background as the layout set it; the
     * accent colour is always passed on so the icon tints are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int popularColor, int accentColor) {
        if (popularColor != 0xffffffff) {
            toolbarColor = popularColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The playing flag is forced to false unless the service is playing this screen's playlist, so
     * playback started from another list shows the play button here. Exactly one of the two
     * buttons ends up visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        // Buttons are found lazily and cached; onCreate may already have filled these fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so the saved state and later comparisons
     * still see it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the local playlist's cursor, then starts playback only if the adapter has an item at
     * that position and the service reference exists. The service gets this playlist with
     * startIndex 0 and auto-play off, and the play intent carries the chosen position.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached view makes the next updateControls take the title from the
                // service's now-playing text instead of keeping the old one.
                trackTitleView = null;
                // When the service is not yet bound the connection callback runs updateControls;
                // otherwise the controls are refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.BelvoBex.Audio237029.PlaylistManager.action.LOAD", null, this, Audio237029_PlaylistManager.class);
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237029_playlist.json");
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists the request
     * is remembered in startProgressWhenReady and honoured in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and cancels any deferred request, so a menu created later does not
     * start it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
	/**
	 * Builds the two managed dialogs: id 2 shows the gathered track info and id 3 is an
	 * indeterminate progress dialog shown while the info is fetched. onPrepareDialog fills or
	 * starts each one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
            // fields after the dialog is built.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from saving a scroll
                            // offset and onPrepareDialog from refilling the dialog.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
		case 3:
            ProgressDialog progress_dialog = new ProgressDialog(this);
            progress_dialog.setMessage(getString(R.string.getting_track_info));
            progress_dialog.setIndeterminate(true);
            // Cancelling the wait stops the running lookup and calls removeDialog, so the next
            // request builds a fresh progress dialog that onPrepareDialog starts again.
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress_dialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2 copies the stored texts into the layout. For dialog 3 picks and starts the info
	 * lookup that matches the item's kind; the lookup later calls showTrackInfo, which replaces
	 * dialog 3 with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
            // Filling happens only while showingTrackInfo is set and the layout exists; otherwise
            // the dialog keeps whatever it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (title_text != null) {
                    // A null or empty title is replaced with the track_has_no_title text rather
                    // than leaving the line blank.
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                // Each optional section is shown only when its text is non-empty; otherwise its
                // heading, divider and text are all set to GONE so no empty block is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll position, since it
                        // holds the long text that can overflow the ScrollView.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // trackInfoScrollY is the offset from onSaveInstanceState, or 0 for a
                            // freshly fetched item.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
			break;
		case 3:
            // Three lookup paths: live streams use StreamInfoTask2, items inside the app's assets
            // use AssetInfoTask on an asset descriptor, and other items use StreamInfoTask on
            // their uri. A missing item posts an error task instead.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not queried again; it goes straight
                    // to the dialog with empty info, which shows just the item's title and
                    // description.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.Listener callback = new Audio237029TrackInfoListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio237029TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String asset_name = item.uri;
                            // The playlist can still be loading when the activity is recreated; its
                            // folder is then the one this screen gives it.
                            String folder = playlist != null ? playlist.folder : "Audio237029/playlist_6";
                            // The asset path is the folder joined with the item uri, for example
                            // folder "Audio237029/playlist_6" and uri "a.mp3" give
                            // "Audio237029/playlist_6/a.mp3"; a null or empty folder leaves the
                            // uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                asset_name = folder + '/' + asset_name;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then posts the fallback task, which reports
                            // the item without asset metadata.
                            task.execute(getAssets().openFd(asset_name));
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new AudioTrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No item to look up, for example after a cancel cleared trackInfoItem; the error
                // task is posted instead of leaving the progress dialog up.
                if (handler != null) {
                    handler.post(new AudioTrackInfoErrorTask(this));
                }
            }
            break;
        }
	}

    /**
     * Called by the lookup callbacks with the item and its info. It clears the running-task fields
     * at once and does the dialog work in a runnable posted to the main thread, since the
     * callbacks may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Discards the progress dialog rather than just dismissing it, so dialog 3 is
                    // rebuilt for the next lookup.
                    removeDialog(3);
                    String shoutcast_info_text = "";
                    // The empty marker is compared by identity: only the exact TrackInfo2.empty()
                    // object counts as "no stream info".
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line and
                        // the song; for example "Radio" and "Song A" give "Radio", blank line,
                        // "Song A". With an empty song title only "Radio" is shown.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Five lines joined with the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        StringBuilder sb = new StringBuilder(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl).append(
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl).append(
                                getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl).append(
                                getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl).append(
                                getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast_info_text = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast_info_text;
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // their sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item opens at the top; only a dialog restored after recreation keeps
                    // an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop clears only the seek bar and title caches, so
     * this reference survives until the activity is destroyed.
     */
    private void setCurrentTime(String hrsMinsSec) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(hrsMinsSec);
        }
    }

    private void setTotalTime(String hrsMinsSec) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(hrsMinsSec);
        }
    }

    /**
     * Re-finds the seek bar on each call, then shows live playback state when the service is
     * playing this screen's playlist, or resets everything to a stopped look otherwise. It is
     * called after binding, on play, on STATE_CHANGED Playing and after a playlist load.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar works in milliseconds: its maximum is the track duration, and
                    // position and progress share that scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached
                    // yet, no text is stored, or the no_track text is shown, so an error message
                    // set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getPosition();
                    // A position of -1 means the service does not know it yet; the bar and the
                    // time text then show zero instead.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    ms = audioService.getDuration();
                    setTotalTime(ms != -1 ? TimeFormatter.format(ms) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh loop; progressUpdater reschedules
                        // itself only while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; user drags seek the service only
                // while it plays this playlist, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }
                
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Stopped look: bar disabled and at zero, play button shown, both times "0:00",
                // no_track title, and the pause blink stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows may still show play or pause marks for a track, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the cache files on disk and
     * the service's playback state, off the main thread. owner must be set before execute, since
     * doInBackground uses it without a check; the result is Boolean.TRUE when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio237029 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked and FALSE is
            // returned.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean use_cache = CachePrefs.isCacheEnabled();
                boolean check_downloads = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another list, current_item is the empty placeholder,
                    // so matching against it marks no item of this list as current.
                    boolean playing_playlist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current_item = playing_playlist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean is_current = item.isSameAs(current_item);
                            if (owner.cacheService.containsItem(key)) {
                                CacheItem ci = owner.cacheService.getCacheItem(key);
                                // An entry flagged as cached keeps the flag only if caching is
                                // enabled, it has a file name and that file exists; otherwise the
                                // flag is cleared.
                                if (ci.cached) { // marked as cached
                                    if (!(use_cache && owner.cacheService != null
                                                    && ci.fileName != null && ci.fileName.length() > 0
                                                    && new File(owner.cacheService.getFilePath(ci.fileName)).exists())) {
                                        // not cached
                                        owner.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (use_cache && owner.cacheService != null
                                                    && ci.fileName != null && ci.fileName.length() > 0
                                                    && new File(owner.cacheService.getFilePath(ci.fileName)).exists()) {
                                        // is cached
                                        owner.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        // not cached
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cache_state = ci.state;
                                // Queued downloads are restarted only when automatic downloading
                                // is on and the item is cacheable and not a live stream.
                                if (check_downloads && cache_state == CacheItem.CacheState.QUEUED) {
                                    boolean restart_download = item.isCacheable() && !item.type.isLiveStream();
                                    if (restart_download) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if (cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) {
                                    if (!playing_playlist || !is_current) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the live service state; this step runs whether or not the cache
                            // already held a record for it.
                            if (playing_playlist && is_current) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemStatus(key, owner.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the on-disk checks run; playback marks
                    // are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.containsItem(key)) {
                                CacheItem ci = owner.cacheService.getCacheItem(key);
                                if (ci.cached) { // marked as cached
                                    if (!(use_cache && owner.cacheService != null
                                                    && ci.fileName != null && ci.fileName.length() > 0
                                                    && new File(owner.cacheService.getFilePath(ci.fileName)).exists())) {
                                        owner.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (use_cache && owner.cacheService != null
                                                    && ci.fileName != null && ci.fileName.length() > 0
                                                    && new File(owner.cacheService.getFilePath(ci.fileName)).exists()) {
                                        // is cached
                                        owner.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        // not cached
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only an uncancelled run that changed something redraws the list; FALSE or a cancel
            // leaves it alone.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * On connect takes the service from the binder, refreshes the controls, restarts the blink if
     * it is paused on this list, then reconciles playlists and runs any pending auto-play before
     * updating the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can yield null, which is why the following steps check
            // audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist current_playlist = audioService.getPlaylist();
                // A non-empty service list that is the same list as ours replaces our object, so
                // both sides share one current index and state. A missing or empty one is given
                // our list instead. A different non-empty list is left playing untouched.
                if (current_playlist != null && current_playlist.size() != 0) {
                    if (playlist.isSameAs(current_playlist)) {
                        playlist = current_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current_playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the starting intent wins over auto-playing the first one;
                // both requests are cleared so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayFirst = false;
                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Points the service at the shared cache file first and then merges this screen's own
            // cache file into it; the merge relies on that order.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startLoadAndMerge("Audio237029_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending track request is dropped once the cache service is gone.
            pendingTrackRequest = null;
        }
    };

    /**
     * Tick action for the pause indicator: each tick flips the current-time text between visible
     * and invisible. It starts with blinkVisible false, so the first tick hides it; it does
     * nothing until the view has been found.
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
     * Once-a-second progress refresh. It stops when the service reference is gone, when onStop has
     * cleared seekBar, or when playback is no longer running, because it reposts itself only in
     * the last case.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int ms = audioService.getPosition();
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                }
                else {
                    seekBar.setProgress(ms);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the timer and leaves the time text visible; it does nothing until the time view has
     * been found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
               blinker.stop();
               currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's list is the
     * same list as ours.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The list is handed over through the manager's static setter before the service starts, so
     * the SAVE request finds it there.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.BelvoBex.Audio237029.PlaylistManager.action.SAVE", null, this, Audio237029_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237029_playlist.json");
        Audio237029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands the given playlist to the audio service, keeping its current track where the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is our own object, only the playback state is copied. If it is
        // a different object of another list, nothing is handed over. Otherwise the service's
        // current track is located in the new list before the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist audio_service_playlist = audioService.getPlaylist();
            if (audio_service_playlist != null) {
                Playlist.checkConsistency();
                if (!audio_service_playlist.equals(playlist)) {
                    if (!audio_service_playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audio_service_playlist.getCurrentIndex();
                    // The service's index is kept when it is valid in the new list and points at
                    // the same item. For example, index 3 holding "b.mp3" stays 3 if the new list
                    // has "b.mp3" at 3, but becomes 5 when a reload moved it to position 5.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem mediaServiceCurrentItem = audioService.getCurrentItem();
                        if (mediaServiceCurrentItem != null) {
                            // Looked up first as an item and then by uri alone; if neither finds
                            // it, currentIndex stays -1 and the new list's cursor is left
                            // unchanged.
                            currentIndex = newPlaylist.indexOf(mediaServiceCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(mediaServiceCurrentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's live state so a later save or view refresh
                // reflects what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list yet, so a fresh service gets this one;
            // startIndex is reset to 0 as at every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored preference comes first. loadStoredRepeatMode yields OFF when nothing is stored,
     * so the playlist, service and OFF fallbacks apply only when it returns null because there is
     * no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, then stores the enum
     * name under "REPEAT_MODE" with a synchronous commit so getRepeatMode reads it back at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("REPEAT_MODE", repeatMode.name());
                prefs_editor.commit();
            }
        }
        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both lists and shuffles them when turning shuffle on. The service's list is
     * reshuffled only if its order differs from ours, so a shared list object is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audio_service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean is_different_list = playlist != null ? !audio_service_playlist.hasSameOrder(playlist) : true;
                if (is_different_list) {
                    audio_service_playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                // Stored under "PLAYLIST_MODE"; getShuffleMode reads the preference before any
                // playlist value.
                prefs_editor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs_editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE gets the full tint; SEQUENTIAL and any other mode get the plain shuffle image in the
     * dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int id;
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                id = dimIconColor;
                break;
            case SHUFFLE:
                id = iconColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                id = dimIconColor;
                break;
            }
            shuffleIndicator.setColorFilter(id, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat image dim, ONE_TRACK the repeat-one image and ALL_TRACKS the
     * plain image in full tint. The final setColorFilter after the switch decides the tint in each
     * case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int id;
            switch(repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                id = dimIconColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                id = iconColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                id = iconColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                id = dimIconColor;
                break;
            }
            repeatIndicator.setColorFilter(id, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button id; a
     * dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.yes, okListener).
            setNegativeButton(android.R.string.no, okListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Type 1 is ringtone, 2 notification and 4 alarm, matching getSetTypeLabel. After checks on
     * storage, playlist, index, live streams and phone support, the work goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSystemSound(final int trackIndex, int type) {
        boolean failed = false;
        // The storage check comes first; its message names the sound type, so type must be 1, 2 or
        // 4 here or getSetTypeLabel throws.
        if (!isExternalStorageMounted()) {
            failed = true;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        if (!failed) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone needs telephony; on a device with no phone type the request
                        // stops with a message, while notification and alarm sounds go ahead.
                        if (!isPhoneAvailable() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid; anything else throws IllegalArgumentException. Context-menu type
     * 3 is converted to 4 before it reaches setAsSystemSound.
     */
    private String getSetTypeLabel(int type) {
        int labelId;
        switch (type) {
        case 1:
            labelId = R.string.ringtone;
            break;
        case 2:
            labelId = R.string.notification_sound;
            break;
        case 4:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * Reads the first visible row saved by saveListPosition, defaulting to 0, from this activity's
     * own preferences rather than getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example while the list is empty or mid-scroll
        // between tall rows, so 0 is stored instead.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putInt("listIndex", position);
                // The playlist's playback state name and current index are stored next to the
                // scroll position.
                if (playlist != null) {
                    prefs_editor.putString("playerState", playlist.playbackState.name());
                    prefs_editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefs_editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelvoBex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; a
     * missing key gives OFF.
     */
    private Playlist.RepeatMode loadStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule as loadStoredRepeatMode: a missing key gives SEQUENTIAL and an unknown name
     * throws.
     */
    private Playlist.ShuffleMode loadStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Remembers the pending type and position, then asks the user to open the system
     * write-settings screen for the app; that screen's result returns to onActivityResult with
     * request code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel_listener);
    }

    /**
     * After the write-settings screen, a granted right moves on to the storage-permission step
     * with the remembered type and position; a refusal drops them. Other request codes go straight
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setTypeWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes are the context-menu types passed by setTypeWithPermission: 1 and 2 map to the
     * same sound types and 3 maps to alarm type 4. A grant runs setAsSystemSound; a denial does
     * nothing; the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(permissionTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(permissionTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(permissionTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Ensures external-storage write permission before setting a sound. It either explains first
     * and asks, asks directly with type as the request code, or, when already granted, runs
     * setAsSystemSound at once and clears the pending request.
     */
    private void setTypeWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio237029.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel_listener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
            case 1:
                setAsSystemSound(trackIndex, 1);
                break;
            case 2:
                setAsSystemSound(trackIndex, 2);
                break;
            // Context-menu type 3 is the alarm entry, which setAsSystemSound knows as type 4.
            case 3:
                setAsSystemSound(trackIndex, 4);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no per-app write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony manager counts as a phone being present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony_manager == null || telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays by the manager service. A
     * skeleton list with the folder, current modes and owner class is placed in the manager's
     * static slot first, and the service saves the result after expanding. PLAYLIST_EXPANDED or
     * ERROR later hides the progress indicator shown here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.BelvoBex.Audio237029.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237029_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio237029/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237029_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237029_track_files);
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237029_track_titles);
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237029_track_descriptions);
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237029_track_types);
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio237029_playlist.json");
        playlistIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into it, restores the scroll
     * position, then runs any pending auto-play. Playback is started only when the service is
     * stopped or paused on another list, so running playback is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237029));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean same_queue;
            if (autoPlayTrack >= 0) {
                same_queue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()  && !same_queue)) {
                    playTrackAt(autoPlayTrack);
                }
                // The specific-track request is used up even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                same_queue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()  && !same_queue)) {
                    playTrackAt(0);
                }
            }
            else {
                // Neither request is pending, so nothing more is done; autoPlayFirst is cleared
                // only after one of the two branches ran with a service present.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, which a list reports for rows no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. Track info (group 6) is offered only when the row's
     * item exists, and ringtone also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabledFlag && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Mirrors service broadcasts in the controls, but drops every broadcast while the service
     * plays a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.BelvoBex.extra.STATE");
                int player_type = intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or
                // an unknown name.
                switch(AudioService.PlaybackState.valueOf(state_name)) {
                // Preparing shows the new title and the pause button with the bar at zero, before
                // any position is known.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused keeps the position and blinks the time instead.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // On stop the title is emptied, except when the no_track text is already
                    // shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every handled state change redraws the rows so the row marks follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar found by an earlier updateControls; onStop
                // clears it, so updates are skipped until onStart refreshes the controls.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            
            if ("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A real title arriving while the
                // service is stopped is shown as empty, unless no_track is already displayed.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
        
            if ("com.BelvoBex.broadcast.ERROR".equals(action)) {
                String response = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                // Error text from the service takes the place of the title.
                if (response != null) {
                    setTrackTitle(response);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.BelvoBex.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED adopt the list from the manager's
     * static slot, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced: true when the service has
                // no list or plays the same list as this screen did.
                boolean current_playlist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve user shuffle and repeat preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                
                Playlist saved_list = Audio237029_PlaylistManager.getCurrentPlaylist();
                if (saved_list != null) {
                    playlist = saved_list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // The service is synced, the view refreshed and the icons updated before the
                    // list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // If the service was on this screen's list, or had none, it is given the new
                    // object so both share one list.
                    if (current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // After a reload the pause blink is restored if the service is paused on this
                    // list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            
            if ("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            
            // Same adoption as for a loaded list, but without saving, since the expand request
            // asked the manager to save afterwards. The indicator is hidden even when no list came
            // back.
            if ("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean current_playlist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve user shuffle and repeat preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                
                Playlist saved_list = Audio237029_PlaylistManager.getCurrentPlaylist();
                if (saved_list != null) {
                    playlist = saved_list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            
            if ("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            
            if ("com.BelvoBex.Audio237029.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING affects the
                // screen.
                String status_name = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (status_name != null) {
        	         PlaylistStatus status = PlaylistStatus.valueOf(status_name);
        	         switch(status) {
                     case ERROR_EXPANDING:
                         hideRefreshAction();
                         break;
                     default:
                         break;
                     }
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 0; serviceBindRequested blocks a second
        // bind while this connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final String action = "com.BelvoBex.audio.action.START";
            Intent bind_service_intent = new Intent(action, null, this, AudioService.class);
            bind_service_intent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(bind_service_intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound like the player service, so cacheConnection hands it over.
        if (!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has released it, so repeated
        // onStart calls do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.BelvoBex.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intent_filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.BelvoBex.Audio237029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.BelvoBex.Audio237029.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intent_filter);
            }
        }

        // Until onServiceConnected calls updateControls again, this shows the stopped look, unless
        // audioService still holds the reference kept from before onStop.
        updateControls();
    }
    
    /**
     * Only for a resource list that needs expanding: an EXPANDED status re-expands and a SAVED
     * status reloads the saved file if it is at most 86400000 ms old, the same one day as in
     * onCreate; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio237029_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long cutoffMillis = 86400000;
                loadPlaylist(cutoffMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the track info state, including the live scroll offset of an open info dialog, the
     * refresh flags and the title text; onCreate reads these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The list is saved only when the manager is not already saving or expanding it.
            if (!Audio237029_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services are unbound and the flags reset so the next onStart binds again;
        // audioService itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so updateControls finds them again and takes a fresh title from
        // the service after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlink();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause so a new instance can restore it in
        // refreshPlaylistView.
        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Drops the share item when sharing is off and the refresh item when no refresh is needed. A
     * progress request made before the menu existed is shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptionsMenu) {
            MenuItem share_menu_item = menu.findItem(R.id.share);
            if (share_menu_item != null) {
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_menu_item != null) {
                    share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's variant that takes the inflater and a false flag, rather than the
        // plain one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem checkedItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                int checkMenuId;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    checkMenuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(checkMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; otherwise falls through to the superclass. The shuffle items
     * leave result false, so the superclass also sees them, and the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.stop:
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // Only shows the no_current_track message.
        case R.id.goto_current_track:
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            {
                // Share text order: the service's now-playing text plus the uri for a remote item,
                // else a description of the playlist's current item, else a generic label built
                // from accentColor.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, accentColor));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                result = true;
            }
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote items
     * and wraps the result in the listening_to text. For example title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". With no title the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemDescription = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Sets the flag before the superclass collects the retained object; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the row position from the item id and the action from the group id. Each handled group
     * returns true even when its switch is off; unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
            case 1:
                if (ringtoneEnabledFlag) {
                    // Each system-sound entry first needs the write-settings right; the storage
                    // permission is checked only after that.
                    if (canWriteSettings()) {
                        setTypeWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTypeWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTypeWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's description, or the generic label text if the description is
                // empty.
                if (shareInContextMenu) {
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String nowPlaying = describeItem(item2);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, accentColor));
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                break;
            // Downloads the track and then plays it. A play intent for the AudioService, carrying
            // the position, playlist id, manager prefix, title and a PendingIntent that reloads
            // the playlist, is wrapped as a PendingIntent and handed to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // actionId is a fresh request code so this PendingIntent is not matched to
                        // one made for another track.
                        int actionId = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio237029_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio237029_PlaylistManager.createLoadIntent(this, "Audio237029_playlist.json");
                        PendingIntent statusIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT", statusIntent);
                        PendingIntent pendingCacheIntent = PendingIntent.getService(this, actionId, playIntent, 0);

                        if (pendingCacheIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // the service.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, pendingCacheIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingCacheIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playback, directly through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Removes the row's file from the cache directly or through a DELETE intent to the
            // cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelvoBex.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop and pause act only on the row the service is now playing from this list; on any
            // other row they do nothing.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (playingList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (playingList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // For the track now playing from this list, rewinds to 0 and resets its cached size to
            // 0. For other rows it only resets the size, which needs the cache service; the list
            // is redrawn when either happened.
            case 18: {
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (playingList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        needNotify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the lookup for it.
            case 6: {
                AudioItem item2 = playlist != null ? playlist.getItem(position) : null;
                if (item2 != null) {
                    trackInfoItem = item2;
                    showDialog(3);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the broadcast manager before anything can register receivers, inflates and wires the
     * controls, restores saved track info and flags, then gets a playlist: wait for a busy
     * manager, load or expand through it, or build it at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237029_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for all six controls; onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // A colour still at 0xffffffff is replaced by the default label id, which is later passed
        // to LabelFormatter.getLabel.
        if (accentColor == 0xffffffff) {
            accentColor = LabelFormatter.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a lookup was under way when the old instance went away; it
            // affects the playlist load age below.
            if (trackInfoItem != null) {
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
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is absent; autoPlayFirst is switched off, so only an explicit
            // track position starts playback on its own.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is busy its result broadcast will deliver the list. The expandable
        // flags are computed only on a fresh start, since a recreated instance already restored
        // them.
        if (Audio237029_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio237029_track_types, R.array.Audio237029_track_files);
            }
            if (Audio237029_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237029_track_types, R.array.Audio237029_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A max age of 0 is used instead of one day while a track info dialog was showing
                // or being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);  // 1 day in milliseconds
            }
            else {
                // Lists that need no expansion are built at once from the resource arrays with the
                // current modes, and the view is filled without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio237029/playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio237029_track_files,
                        R.array.Audio237029_track_titles, R.array.Audio237029_track_descriptions,
                        R.array.Audio237029_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff makes applyThemeColors derive the icon tint from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColors(0xffffffff);
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the
     * superclass tears down.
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
     * Dispatches the control buttons by view id: shuffle toggles, repeat cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, play, pause and stop go to the service, and previous and next
     * either go to the service or move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            default:
                break;
            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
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
                break;
            case R.id.play:
                if (audioService != null) {
                    // Play hands this screen's list to the service and starts at its current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action, null, this, audioService.getClass());
                    playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service plays another list, previous only moves this list's cursor and
                // redraws the rows; nothing starts playing.
                if (isPlayingPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Same rule as previous: the service advances only when it plays this list;
                // otherwise the local cursor moves with the MANUAL reason.
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }
}
