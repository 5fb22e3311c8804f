/*
 * Runs a playlist screen for audio: it builds or loads a playlist, shows it in a RecyclerView with
 * play, pause, seek, shuffle and repeat controls, and drives a bound AudioService by sending it
 * action intents. onCreate picks where the playlist comes from, either a saved JSON file loaded
 * through Audio238415_PlaylistManager when the resources say the list is expandable, or resource
 * arrays turned straight into a Playlist. onStart binds the audio and cache services and registers
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters in the reverse
 * role. Playlist-manager broadcasts swap in a new playlist and reconcile it with the service's
 * copy, while service broadcasts update the title, seek bar and buttons. Long-press actions set a
 * track as a ringtone, notification or alarm sound after a write-settings and storage-permission
 * chain, show a track info dialog filled by a background task, share a text description, or drive
 * the cache service.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so refreshPlaylistView passes this same instance to the PlaylistAdapter
 * three times.
 */
public class Audio238415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Lower-cases the type name and appends a suffix, so the value is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 as an unset marker; onCreate replaces it with LabelFormatter.getDefaultLabelId,
     * and both share paths hand it to LabelFormatter.getLabel when there is no track text to
     * share.
     */
    int fallbackColor = -1;
    /**
     * Together with pendingRequestArg this remembers which sound type was asked for and for which
     * playlist row while a confirmation dialog, a permission prompt or the write-settings screen
     * is open. Both hold -1 when nothing is pending, and every path that finishes or declines the
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * These three codes double as the requestCode handed to requestPermissions, so
     * onRequestPermissionsResult can map them back to a RingtoneManager type.
     */
    private static final int SET_AUDIO_AS_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_AUDIO_AS_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_AUDIO_AS_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen; it must stay distinct
     * from the three permission codes because onActivityResult switches on it.
     */
    private static final int MODIFY_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Ids for the legacy managed-dialog API: showDialog, onCreateDialog and onPrepareDialog all
     * switch on them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_TASK_PROGRESS_DIALOG_ID = 3;

    private int toolbarColor;

    /**
     * Filled in by audioConnection once the bind completes; until then every control path checks
     * it for null and falls back to local-only behaviour.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart, or playTrack, does not issue another
     * bind while one is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Filled in by cacheConnection; code paths that find it null send intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private TrackInfoLoader pendingDataTask;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields are written to the instance state in onSaveInstanceState and read back
     * in onCreate, so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled into the saved state, and a non-null
     * value after recreation makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it first so a late cancel finds nothing to stop.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a live stream's URI against this value; when they match, onPrepareDialog
     * skips the network query and shows the dialog with empty metadata. It is carried across
     * recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager; it decides whether onCreate loads a file, whether onRestart reloads and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and a bound service exist starts track 0;
     * refreshPlaylistView and audioConnection both clear it once acted on.
     */
    private boolean playFromStart;
    private boolean retainingInstance;

    /**
     * Refresh menu item whose action view is expanded while a playlist expansion runs; null until
     * onCreateOptionsMenu runs and whenever the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all; it is set true only for expandable
     * playlists.
     */
    private boolean needsRefresh;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private TextView titleView;
    /**
     * Last text given to setTrackTitle; several paths compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused, so a new message changes the text of the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Both colours start as semi-transparent white (alpha 0xDF) and are replaced by
     * applyThemeColors once theme or toolbar colours are known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, making the time flash;
     * startBlink runs it while playback is paused and stopTitleBlink stops it and forces the view
     * visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new  Runnable() {
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The first tick applies the current value and then flips it, so starting from false the time
     * first disappears and then reappears on the next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Posted on the seek bar with a one-second delay; updateProgress posts it again while the
     * service is playing, which keeps the seek bar moving.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            updateProgress(); } };

    /**
     * Created during construction, which happens on the main thread, so runnables posted to it
     * from task callbacks run on the UI thread where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request, and
     * whichever of refreshPlaylistView or audioConnection acts on it first resets it to -1 so it
     * plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * These keys live in the activity's own getPreferences file, which is separate from the shared
     * file returned by getAudioPrefs that holds the shuffle and repeat modes.
     */
    final static String PREF_LAST_TRACK_INDEX = "currentTrack";
    final static String PREF_LAST_PLAYER_STATE = "playerState";
    final static String PREF_SCROLL_POSITION = "listIndex";

    /**
     * Builds the sharing text for one item as the title followed by whichever of album, artist and
     * year are non-empty in parentheses, then the URI for remote items, all passed to the
     * listening_to format string. For a title "Intro" with only the artist "Trio" set, the inner
     * text is "Intro (Trio)".
     */
    private String describeItem(AudioItem item) {
        String innerText = "";
        if(item != null) {
            String mainTitle = item.title;
            if(mainTitle != null && mainTitle.length() > 0) {
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;
                // The first present field opens the parentheses without a comma and each later
                // field is prefixed with ", ", so an album-less item reads "(artist, year)" rather
                // than "(, artist, year)".
                if(haveAlbum || haveArtist || haveYear) {
                    mainTitle += " (";
                    if(haveAlbum) {
                        mainTitle += album;
                        if(haveArtist) {
                            mainTitle += ", " + artist; }
                        if(haveYear) {
                            mainTitle += ", " + year; } }
                    else if(haveArtist) {
                        mainTitle += artist;
                        if(haveYear) {
                            mainTitle += ", " + year; } }
                    else if(haveYear) {
                        mainTitle += year; }
                    mainTitle += ")"; }
                // Remote items also carry their URI after a space so the receiver of the shared
                // text can reach the stream.
                if(item.isRemote()) {
                    if(mainTitle.length() > 0) {
                        mainTitle += " "; }
                    mainTitle += item.uri; }
                innerText = mainTitle; }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    innerText = item.uri; } } }
        return getString(R.string.listening_to, innerText); }

    /**
     * Entry point for the storage step of the set-as-sound chain. With WRITE_EXTERNAL_STORAGE
     * already granted it calls setAsSound right away and clears the pending pair; otherwise it
     * asks for the permission, showing a Yes/No rationale first when Android says one is due, and
     * the answer arrives in onRequestPermissionsResult, which reads the stored position.
     */
    private void requestStorageThenSet(final int permissionRequest, final int position) {
        pendingRequestCode = permissionRequest;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the code asks for
                                // the same request that was stored when this dialog opened.
                                ActivityCompat.requestPermissions(Audio238415.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than Yes, clears the pending pair
                                // so a later permission or settings result cannot act on a stale
                                // request.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break; } } };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1; } };
                showConfirmDialog(title, listener, cancelListener); }
            else {
                // No rationale needed: the system prompt appears directly and its answer comes
                // back through onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest); } }
        else {
            // Permission already held: the request code picks the RingtoneManager type, and an
            // unknown code does nothing.
            switch (permissionRequest) {
                case SET_AUDIO_AS_RINGTONE_PERMISSION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AUDIO_AS_NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AUDIO_AS_ALARM_SOUND_PERMISSION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break; }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRequestArg = -1; } }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, treating files older than
     * expireMillis as unusable. onCreate passes 0 or 24 hours and onRestart 86,400,000 ms, which
     * is also 24 hours. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(final long expireMillis){
        Intent loadIntent = new Intent("com.BelvoBex.Audio238415.PlaylistManager.action.LOAD", null, this, Audio238415_PlaylistManager.class);
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238415_playlist.json");
        loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(loadIntent); }

    // Fill the track info fields from the item and its stream metadata
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as "no
        // metadata".
        if(info != null && info != TrackInfo2.empty()) {
            // The platform line separator keeps the dialog text consistent with what the system's
            // text widgets expect.
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream is put under the item title after a blank
            // line; for the item title "Radio" and the song "Tune" on a "\n" system the result is
            // "Radio\n\nTune".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds a five-line block: online or offline from info.status (any non-zero value
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString(); }
        else {
            // Without metadata only the item title is used and the stream block is empty, so
            // onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            shoutcast = ""; }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings on every call, so onPrepareDialog hides
        // those three sections; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description; }

    /**
     * Called with the result of an info task. It clears the pending task and item straight away,
     * then posts the dialog work to the main handler: the progress dialog is removed, the fields
     * are filled, the scroll offset is reset and the info dialog is shown, which makes
     * onPrepareDialog copy the fields into its views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        Handler mMainHandler = handler;
        if(mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_TASK_PROGRESS_DIALOG_ID);
                    applyTrackInfo(item, info);
                    // A freshly fetched result starts scrolled to the top; only a dialog rebuilt
                    // after recreation reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri); } }); } }

    /**
     * SHUFFLE only re-tints the button with the active colour and keeps whatever drawable is set;
     * every other mode resets the drawable and uses the inactive colour. When the toolbar theme is
     * missing, both colours are equal and the icon looks the same in either mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break; } } }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the icon, stores the mode under PLAYLIST_MODE in the shared audio preferences and shows msg
     * when it is non-empty. commit writes synchronously, so the new value is on disk before
     * resolveShuffleMode is next called.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist servicePlaylist = null;
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); } }
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist(); }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // After audioConnection adopts the service's playlist both fields point at the same
            // object, which the first shuffle has already reordered; hasSameOrder then returns
            // true and the list is not shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle(); } }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum constant name and parsed back with valueOf, so renaming a
                // ShuffleMode constant makes loadShuffleMode throw IllegalArgumentException on
                // values saved earlier.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit(); } }
        if(msg != null && msg.length() > 0) {
            showToast(msg); } }

    /**
     * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
     * drawable in the active colour, and ALL_TRACKS the plain drawable in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break; } } }

    /**
     * Pushes the repeat mode to the service and to the local playlist, refreshes the icon, stores
     * the name under REPEAT_MODE with a synchronous commit and shows msg when non-empty; the
     * service is updated even when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode); }
        if(playlist != null) {
            playlist.repeatMode = mode; }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit(); } }
        if(msg != null && msg.length() > 0) {
            showToast(msg); } }

    // Show a Yes/No dialog with a cancel listener
    private void showConfirmDialog(final String labelText, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE argument; dismissing with back or an outside touch reaches
        // cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(labelText)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show(); }

    /**
     * The pause button is shown only when the caller reports playing and the service is playing
     * this playlist; in every other case the play button is shown. The buttons are looked up
     * lazily because onCreate may run before the controls are inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true; }
        else {
            isPlaying = false; }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE); }
            else {
                playButton.setVisibility(View.VISIBLE); } }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE); }
            else {
                pauseButton.setVisibility(View.GONE); } } }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists(); }

    /**
     * A null URI is never new; otherwise any URI other than lastBadHtml counts, so with
     * lastBadHtml null every non-null URI is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml); }

    /**
     * From API 23 writing system settings needs a special grant that only the settings screen can
     * give. After a Yes the app's ACTION_MANAGE_WRITE_SETTINGS page opens with request code 50,
     * and onActivityResult continues with requestStorageThenSet when the grant is present.
     */
    private void requestWriteSettingsThenSet(final int permissionRequest, final int position) {
        pendingRequestCode = permissionRequest;
        pendingRequestArg = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens on its
                        // own switch rather than the full list.
                        intent.setData(Uri.parse("package:com.BelvoBex"));
                        startActivityForResult(intent, MODIFY_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break; } } };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1; } };
        showConfirmDialog(message, listener, cancelListener); }

    // Hand the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a bound service that already holds a playlist equal to the new list's identity
        // (isSameAs), the current track is carried across: the old index is kept if it still
        // points at the same item, otherwise the item is looked up by value and then by URI. The
        // service's playback state is copied and the new list is installed. If the service holds
        // an unrelated list the method returns without touching it.
        if(audioService != null && newPlaylist != null) {
            Playlist mediaPlaylist = audioService.getPlaylist();
            if(mediaPlaylist != null) {
                Playlist.checkConsistency();
                // The receivers set the playlist field to newPlaylist before calling, so this
                // skips the index search when the service already has that very list.
                if(!mediaPlaylist.equals(playlist)) {
                    if(!mediaPlaylist.isSameAs(newPlaylist)) {
                        return; }
                    int oldIndex = mediaPlaylist.getCurrentIndex();
                    // For example, the service is on index 3 playing item X and the reloaded list
                    // has X at index 5: index 3 fails the same-item test, indexOf finds 5 and the
                    // new list's current index becomes 5. If neither item nor URI is found, the
                    // index stays -1 and nothing is set.
                    if(oldIndex == -1 || !newPlaylist.isValidIndex(oldIndex) || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if(oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if(oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri); } }
                        else {
                            oldIndex = -1; } }
                    if(newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex); } }
                newPlaylist.playbackState = audioService.getState(); }
            audioService.setPlaylist(newPlaylist);
            // Reset to 0 whenever the activity hands over a playlist, matching every other place
            // that calls setPlaylist on the service.
            audioService.startIndex = 0; } }

    /**
     * Empty or null messages are ignored; the toast is created lazily once and then only its text
     * changes.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if(toast != null) {
                toast.setText(message);
                toast.show(); } } }

    /**
     * A requestedColor of -1 means deriving the active colour from the toolbar theme's text
     * colour; if that theme attribute is missing, activeColor keeps its previous value. The
     * inactive colour is then derived from the active one, and the controls are tinted. Because -1
     * is also 0xFFFFFFFF, passing opaque white asks for the theme colour instead.
     */
    private void applyThemeColors(int requestedColor) {
        if(requestedColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                requestedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = requestedColor; } }
        else {
            activeColor = requestedColor; }
        // Without a toolbar theme the inactive colour stays equal to the active one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor); }
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);  }
        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor); }
        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(activeColor);  }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);  }
        // Shuffle and repeat start in the inactive colour here; updateModeIcons re-tints them
        // later according to the saved modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN); }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN); }
        TextView total = (TextView) findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(activeColor);  } }

    /**
     * Checks run in order and each failure shows a long toast and returns: external storage must
     * be mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and a ringtone needs telephony. The actual work is handed to SetRingtoneService with
     * the item, the playlist's asset folder and the RingtoneManager type; its result comes back as
     * local broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return; }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return; }
        AudioItem item;
        if(playlist.isValidIndex(position))
            item = playlist.getItem(position);
        else item = null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return; }
        if(item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return; }
        // Only ringtones need a phone; notification and alarm sounds are allowed on devices
        // without telephony.
        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return; }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent); }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText); } }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * is bound, installs this playlist in the service and sends its play action with the row
     * index. Without a service only the local index moves.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvoBex.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            titleView = null;
            // When the service is not bound yet, bindService with the same intent is issued and
            // audioConnection refreshes the controls once it connects.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return; }
            updateSeekAndControls(); } }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText); } }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_ALARM or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(final int type) {
        int nameId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId); }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so updateSeekAndControls and the saved
        // instance state still see the latest title.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title); }
        if(titleView != null) {
            titleView.setText(title); } }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: an empty
     * Playlist carrying the folder, saved modes and owner class is registered as the manager's
     * current playlist, then an EXPAND intent with the four array ids, the file name and a save
     * flag is sent. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and either one
     * collapses the refresh item expanded at the end.
     */
    private void expandPlaylist(){
        Intent expandIntent = new Intent("com.BelvoBex.Audio238415.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238415_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio238415/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238415_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238415_track_files);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238415_track_titles);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238415_track_descriptions);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238415_track_types);
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238415_playlist.json");
        expandIntent.putExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem(); }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it, then
     * restores the saved scroll position. With a bound service it also honours a pending autoplay
     * request.
     */
    private void refreshPlaylistView(){
        if(playlistView == null) { return; }
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio238415)); }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist); } }
        restoreListScroll();
        // Without a bound service the autoplay request waits; audioConnection handles it when the
        // service connects.
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a pause on this same playlist is left alone and
                // keeps its position.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack); }
                autoPlayTrack = -1; }
            else if (playFromStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0); } }
            // Cleared even when nothing was played, so the start-from-zero request is used at most
            // once.
            playFromStart = false; } }

    // Get Preference for these files
    private SharedPreferences getAudioPrefs(){
        // The file name has no per-screen part, unlike the getPreferences file that holds scroll
        // position and last track.
        return getSharedPreferences("com.BelvoBex.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * The saved preference wins over the playlist and the service. Because loadRepeatMode returns
     * OFF by default whenever preferences exist, the fallbacks below run only if
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode; }
            else if(audioService != null) {
                mode = audioService.getRepeatMode(); }
            else {
                mode = Playlist.RepeatMode.OFF; } }
        return mode; }

    /**
     * Same precedence as resolveRepeatMode: the stored value, which defaults to SEQUENTIAL, hides
     * the playlist's and the service's modes whenever preferences are available.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode; }
            else if(audioService != null) {
                mode = audioService.getShuffleMode(); }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; } }
        return mode; }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())); }
        return mode; }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));}
        return mode; }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int firstVisibleListItem = prefs.getInt(PREF_SCROLL_POSITION, 0);
            if(layoutManager != null) layoutManager.scrollToPosition(firstVisibleListItem); } }

    /**
     * Saves the first fully visible row, the playback state and the current track index.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, which is stored as 0 so restoreListScroll gets a valid row.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREF_SCROLL_POSITION, listIndex);
                    if(playlist != null) {
                        editor.putString(PREF_LAST_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_LAST_TRACK_INDEX, playlist.getCurrentIndex()); }
                    editor.commit(); } } } }

    /**
     * Zeroes the seek bar and elapsed time; the total time is left as it was.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if(seekBar != null) {
            seekBar.setProgress(0); }
        setCurrentTimeText("0:00"); }

    /**
     * The guard used throughout the class: controls only follow the service when it is bound and
     * its playlist is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as already
     * allowed, which skips the write-settings dialog there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true; }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, counts as absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

    private void startBlink() {
        if(blinkHelper != null) {
            blinkHelper.start(); } }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * If the menu is not built yet the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu calls this again once refreshItem exists.
     */
    private void showRefreshItem() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false; }
        else {
            progressWhenReady = true; } }

    private void hideRefreshItem() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem); }
        progressWhenReady = false; }

    /**
     * Re-reads the seek bar each time and then takes one of two paths. When the service plays this
     * playlist, the bar is enabled, sized to the track duration, set to the current position (-1
     * is shown as 0:00), the title is filled if it is unset or shows no_track, and the one-second
     * update loop starts while playing. Otherwise the bar is disabled, times read 0:00, the title
     * shows no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText()); }
                    int seekPosition = audioService.getPosition();
                    String formattedPosition;
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        formattedPosition = TimeFormatter.format(seekPosition); }
                    else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00"; }
                    setCurrentTimeText(formattedPosition);
                    seekPosition = audioService.getDuration();
                    if(seekPosition != -1) {
                        formattedPosition = TimeFormatter.format(seekPosition); }
                    else {
                        formattedPosition = "0:00"; }
                    setTotalTimeText(formattedPosition);
                    // Starts the one-second refresh; updateProgress keeps re-posting the runnable
                    // for as long as the service reports playing.
                    if(audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); } }
                else {
                    seekBar.setProgress(0); }
                // The listener is installed only on the path where this playlist is playing, so
                // the disabled path keeps whatever listener was set before.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from this class's own setProgress calls;
                        // without it every programmatic update would seek the player to the
                        // position just read from it.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormatter.format(progress)); } }

                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    public void onStopTrackingTouch(SeekBar seekBar) { } });
                updatePlayPauseButtons(audioService.isPlaying()); }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); } } } }

    /**
     * One tick of the progress loop: copies the service position into the seek bar and elapsed
     * time, then re-posts itself only while playing, so pausing or stopping ends the loop. onStop
     * nulls seekBar, which also ends it at the next tick.
     */
    private void updateProgress() {
        if(audioService != null) {
            if(seekBar != null) {
                int seekPosition = audioService.getPosition();
                String formattedPosition;
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    formattedPosition = TimeFormatter.format(seekPosition); }
                else {
                    seekBar.setProgress(seekPosition);
                    formattedPosition = "0:00"; }
                setCurrentTimeText(formattedPosition);
                if(audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000);  } } } }

    /**
     * Registers the current playlist with the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.BelvoBex.Audio238415.PlaylistManager.action.SAVE", null,
                this, Audio238415_PlaylistManager.class);
        intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", "Audio238415_playlist.json");
        Audio238415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent); }

    /**
     * Re-tints both mode icons from the resolved modes, which come from the saved preferences
     * first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode()); }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and forces
     * the view visible, since a blink may have left it hidden.
     */
    private void stopTitleBlink() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE); } }

    // ------------------------------------------------------------
    // PlaylistAdapter.ItemClickListener Implementation
    // ------------------------------------------------------------

    // Click on an item in the playlist
    @Override
    public final void onItemClick(final int index) {
        // A negative index such as -1 is dropped before playTrack would move the playlist to it.
        if(index < 0) { return; }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics(); }

    // ------------------------------------------------------------
    // PlaylistAdapter.ContextMenuListener Implementation
    // ------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes. The track-info entry (group 6) appears only for a real
        // item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share); } } }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238415_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return sharedHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // On return from the write-settings screen the chain continues with the storage step only
        // if the grant is now present and a request is still pending; otherwise the pending pair
        // is cleared. super always receives the result as well.
        switch (requestCode) {
            case MODIFY_SETTINGS_PERMISSION_REQUEST:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingRequestArg); } }
                else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1; }
                break;
            default:
                break; }
        super.onActivityResult(requestCode, resultCode, intent); }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); }

    @Override
    public void onClick(final View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(audioService != null)  {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics(); } }
            else if(viewId == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); } }
            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); } }
            else if(viewId == R.id.prev) {
                // When the service is not on this playlist only the local current index moves, and
                // the list is redrawn to reflect the new index.
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); } }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); } } }
            else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); } }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); } } }
            else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, which reads
                // the saved preference first.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); } }
            else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break; } } } }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no row position, so those items go straight to super.
        final int menuId = menuItem.getItemId();
        if(menuId == -1) {
            return super.onContextItemSelected(menuItem); }
        int group = menuItem.getGroupId();
        // Group 6 is the track info entry added in onCreateItemContextMenu. Its item id carries the
        // playlist position.
        if(group == 6) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(TRACK_INFO_TASK_PROGRESS_DIALOG_ID); } }
            return true; }

        // The group is the action and the item id is the row position, as set by menu.add(group,
        // position, …) in onCreateItemContextMenu.
        switch(group) {
            // Ringtone: with settings write access the chain starts at the storage step; without
            // it the write-settings dialog comes first and onActivityResult resumes the chain.
            case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSet(SET_AUDIO_AS_RINGTONE_PERMISSION_REQUEST, menuId); }
                    else {
                        requestWriteSettingsThenSet(SET_AUDIO_AS_RINGTONE_PERMISSION_REQUEST, menuId); } }
                break; }
            case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSet(SET_AUDIO_AS_NOTIFICATION_PERMISSION_REQUEST, menuId); }
                    else {
                        requestWriteSettingsThenSet(SET_AUDIO_AS_NOTIFICATION_PERMISSION_REQUEST, menuId); } }
                break; }
            case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSet(SET_AUDIO_AS_ALARM_SOUND_PERMISSION_REQUEST, menuId); }
                    else {
                        requestWriteSettingsThenSet(SET_AUDIO_AS_ALARM_SOUND_PERMISSION_REQUEST, menuId); } }
                break; }
            case 4: {
                // Share: describeItem builds the text; the empty-length fallback uses the label
                // from LabelFormatter, and the intent goes to the system chooser for ACTION_SEND
                // with plain text.
                if(!shareEnabled) { break; }
                Intent sendIntent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if(audioItem != null) {
                        String innerText = describeItem(audioItem);
                        if(innerText.length() == 0) {
                            innerText = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackColor)); }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, innerText); }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); } }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                if(sendIntent != null) {
                    startActivity(sendIntent); }
                break; }
            // Download then play: a PLAY intent for this row, with the playlist id, manager
            // prefix, title and a pending reload of the playlist file, is wrapped in a
            // PendingIntent and handed to the cache service to fire once the download completes.
            // Live streams and items that are not cacheable are skipped.
            case 11: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int streamId = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.BelvoBex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelvoBex.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                        if(currentList != null) {
                            playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_ID", currentList.id); }
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_MANAGER_PREFIX", Audio238415_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelvoBex.extra.TITLE", title); }
                        Intent loadIntent = Audio238415_PlaylistManager.createLoadIntent(this, "Audio238415_playlist.json");
                        playIntent.putExtra("com.BelvoBex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, streamId, playIntent, 0);
                        if(pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent with AUTOPLAY true carries the same PendingIntent to the
                            // service.
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent); }
                            else {
                                Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelvoBex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent); }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics(); }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); } } }
                break; }
            // Download only: same eligibility test as the play-after-download case, but no
            // playback intent is attached and AUTOPLAY is false.
            case 12: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.BelvoBex.extra.AUTOPLAY", false);
                            startService(intent); }
                        else {
                            audioCacheService.download(audioItem.uri); } } }
                break; }
            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri); } }
                break; }
            // Both groups play the row through playTrack.
            case 14:
            case 15: {
                playTrack(menuId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break; }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); }
                break; }
            case 17: {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
                break; }
            // When the row is the current track of the service's playlist, playback seeks to 0 and
            // the cached size is reset; for any other row only the size is reset, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18: {
                boolean modified = false;
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(menuId), 0); }
                        modified = true; }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(menuId), 0);
                        modified = true; }
                    if(modified) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); } } }
                break; }
            // Removes the row's file from the cache, directly when the service is bound or through
            // a DELETE intent otherwise.
            case 19: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if(audioItem != null) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.BelvoBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvoBex.extra.FROM_URI", audioItem.uri);
                            startService(intent); }
                        else {
                            audioCacheService.deleteFromCache(audioItem.uri); } } }
                break; }
            default:
                return super.onContextItemSelected(menuItem); }
        return true; }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup runs in a fixed order: inflate the controls, wire the buttons, set up the list,
        // restore saved state, read the launch intent, choose the playlist source, then theme
        // colours.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238415_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            controls.setInflatedId(-1);
            View mainView = controls.inflate();
            if(mainView == null) {
                controls.setVisibility(View.GONE); } }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this); }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this); }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if(btn != null)
            btn.setOnClickListener(this);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, which lets it skip a full
        // layout pass when rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(fallbackColor == -1) {
            fallbackColor = LabelFormatter.getDefaultLabelId(this); }
        boolean haveTrackInfo = false;
        // Restores what onSaveInstanceState wrote, using the same keys; a parcelled pendingItem
        // means an info fetch was under way when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { haveTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;
        // While the manager is already loading or expanding, no second request is sent; the
        // activity waits for its broadcast, only recomputing expandability on a fresh start and
        // expanding the refresh item if an expansion runs.
        if(!Audio238415_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238415_track_types, R.array.Audio238415_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 0 while the info dialog is showing or an info fetch was pending,
                // and otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long expireTime = showingTrackInfo || (haveTrackInfo) ?
                        0L : 24L * 60 * 60 * 1000;
                loadPlaylist(expireTime); }
            else {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown at once, with no round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio238415/playlist_4";
                Playlist.PlaylistExpander initialList = expander.fromResources(this,
                        R.array.Audio238415_track_files,
                        R.array.Audio238415_track_titles,
                        R.array.Audio238415_track_descriptions,
                        R.array.Audio238415_track_types);
                initialList.source = Playlist.PlaylistSource.AUTOMATIC;
                initialList.shuffleMode = resolveShuffleMode();
                initialList.repeatMode = resolveRepeatMode();
                initialList.ownerClassName = getClass().getName();
                playlist = initialList.build();
                refreshPlaylistView(); } }
        else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238415_track_types, R.array.Audio238415_track_files); }
            if (Audio238415_PlaylistManager.isExpanding(this)) {
                showRefreshItem(); } }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) { rotation = display.getRotation(); }
        // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
        // may replace it later.
        applyThemeColors(-1); }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int j) {
                                showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false; } })
                        .create();
                break; }
            case TRACK_INFO_TASK_PROGRESS_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if (pendingTask != null) {
                                        pendingTask.cancel(true);
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(TRACK_INFO_TASK_PROGRESS_DIALOG_ID); } } });
                break; }
            default:
                dialog = super.onCreateDialog(id); }
        return dialog; }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp); } } }
        else {
            menu.removeItem(R.id.share); }

        if(needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem(); } }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); }
        return super.onCreateOptionsMenu(inflater, menu, false); }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)); }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null; }
        pendingItem = null;
        audioService = null;
        super.onDestroy(); }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        int menuId = menuItem.getItemId();
        if(menuId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true; }
        else if(menuId == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true; }
        else if(menuId == R.id.repeat_mode_all) {
            if(playlist != null)  {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true; } }
        else if(menuId == R.id.repeat_mode_off) {
            if(playlist != null)  {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true; } }
        else if(menuId == R.id.repeat_mode_single) {
            if(playlist != null)  {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true; } }
        else if(menuId == R.id.share) {
            String title = "";
            // A service with a track supplies the share text from its now-playing text, ignoring
            // the no_track placeholder, plus the URI of a remote item; otherwise the local current
            // item is described.
            if(audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying); }
                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.isRemote()) {
                    if(title.length() > 0) { title += " "; }
                    title += item.uri; } }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                title = describeItem(playlist.getCurrentItem()); }
            // With no usable text the label from LabelFormatter is shared instead.
            if(title.length() == 0) {
                title = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackColor)); }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true; }
        else if(menuId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); }
        else if(menuId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); }
        else if(menuId == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
            handled = true; }
        return handled || super.onOptionsItemSelected(menuItem); }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the scroll position and track survive even if the process is killed
        // after the activity leaves the foreground.
        saveListState();
        retainingInstance = false; }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG_ID) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) (trackInfoView.findViewById(R.id.title_text));
                if(title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)); }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE); }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE); }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE); } }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE); }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE); }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE); } }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE); }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE); }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE); } }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE); }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE); }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE); } }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE); }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE); }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE); } }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE); }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE); }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE); } }

                View streamingHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View streamingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView streamingText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(streamingHeading != null) {
                        streamingHeading.setVisibility(View.VISIBLE); }
                    if(streamingLine != null) {
                        streamingLine.setVisibility(View.VISIBLE); }
                    if(streamingText != null) {
                        streamingText.setText(trackInfoShoutcast);
                        streamingText.setVisibility(View.VISIBLE); } }
                else {
                    if(streamingHeading != null) {
                        streamingHeading.setVisibility(View.GONE); }
                    if(streamingLine != null) {
                        streamingLine.setVisibility(View.GONE); }
                    if(streamingText != null) {
                        streamingText.setVisibility(View.GONE); } }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) (trackInfoView.findViewById(R.id.description_text));
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE); }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE); }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting the scroll defers it until after the dialog has laid out its
                            // text, so the saved offset is applied against the real content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); } }); } } }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE); }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE); }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE); } } } }
        else if(id == TRACK_INFO_TASK_PROGRESS_DIALOG_ID) {
            // The task depends on the item: live streams use StreamInfoTask2 unless the URI
            // matches lastBadHtml, assets use AssetInfoTask on an asset file descriptor, and other
            // items use StreamInfoTask on the URI.
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.Listener streamHandler = new Audio238415$16(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamHandler);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri}); }
                    else {
                        // A URI equal to lastBadHtml skips the query and shows the dialog with
                        // TrackInfo2.empty(), which applyTrackInfo treats as having no metadata.
                        showTrackInfo(item, TrackInfo2.empty()); } }
                else {
                    pendingItem = item;
                    TrackInfoCallback infoHandler = new Audio238415$17(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            // Assets are opened relative to the playlist's folder: folder
                            // "Audio238415/playlist_4" with URI "a.mp3" gives
                            // "Audio238415/playlist_4/a.mp3", while a null or empty folder uses
                            // the URI alone.
                            String folder = playlist != null ? playlist.folder : "Audio238415/playlist_4";
                            String fullPath = (folder != null && !"".equals(folder) ?
                                    (folder + "/" + path) : path);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)}); }
                        catch(IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(TRACK_INFO_TASK_PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio238415.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); } }); } } }
                    else {
                        StreamInfoTask infoTask = new StreamInfoTask(infoHandler);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri}); } } }
            else {
                if(handler != null) {
                    handler.post(new Audio238415$19(this)); } } } }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem submenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true); } } }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break; }
                MenuItem submenuItem = submenu.findItem(repeatId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true); } } }
        return super.onPrepareOptionsMenu(menu); }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case SET_AUDIO_AS_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE); }
                break;
            case SET_AUDIO_AS_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION); }
                break;
            case SET_AUDIO_AS_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM); }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break; }
        pendingRequestCode = -1;
        pendingRequestArg = -1; }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio238415_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return; }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); } } }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); }

    @Override
    public void onResume() {
        super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance(); }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem); }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); } }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText); }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running, and audioConnection receives
        // it once the bind completes.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.BelvoBex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE); }
        // The cache service is bound like the audio service, so cacheConnection hands it over.
        if(!cacheBound) {
            bindService(new Intent("com.BelvoBex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE); }

        // Receivers are registered only while their fields are null, and onStop nulls them after
        // unregistering, so each start registers exactly one instance of each.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvoBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter); } }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelvoBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter); } }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelvoBex.Audio238415.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter); } }
        updateSeekAndControls(); }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio238415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile(); }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null; }
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false; }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false; }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null; }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null; }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null; }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        stopTitleBlink(); }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if(backColor != -1) {
            toolbarColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor); } }
        applyThemeColors(textColor); }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Once connected, the controls are refreshed and the time starts blinking if this playlist
        // is paused. The playlists are then reconciled: a non-empty service list that is the same
        // list replaces the local one, an empty or missing service list receives the local one,
        // and a pending autoplay or start-from-zero request is carried out once. Mode icons are
        // refreshed last.
        public void onServiceConnected(ComponentName cls, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekAndControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink(); }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and shuffle changes made on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist); } } }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false; }
                else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false; } }
            updateModeIcons(); }

        // Android calls this only when the service's process goes away unexpectedly, not on
        // unbindService, so the reference is not cleared here.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false; } };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service reference and starts loading this playlist's cache file into it.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoadAndMerge("Audio238415_cache.dat"); }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDataTask = null; } };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends after setAsSound starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.BelvoBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelvoBex.SetRingtoneService.ERROR".equals(action); } } }

    // Receive playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // LOADED: decides, before replacing the playlist, whether the service should receive
            // the new one, then applies the saved modes, reconciles with the service, refreshes
            // the list and icons, writes the list back to file and updates the controls.
            if("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only with a bound service whose playlist is null or the same list as the
                // current one: no service gives false, a service on another list gives false, a
                // service with no list gives true.
                boolean playWhenReady = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist currentPlaylist = Audio238415_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();
                    if(playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; }
                    updateSeekAndControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink(); } } }
            else if("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); }
            else if("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playWhenReady = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist currentPlaylist = Audio238415_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; } }
                hideRefreshItem(); }
            else if("com.BelvoBex.Audio238415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
            else if("com.BelvoBex.Audio238415.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING needs handling, to collapse the
                // refresh item.
                String statusName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break; } } } } }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
     * started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) { return; }
            if("com.BelvoBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BelvoBex.extra.STATE");
                intent.getIntExtra("com.BelvoBex.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the elapsed time, Stopped resets the
                // bar and blanks the title unless it already shows no_track, Playing re-runs the
                // full control refresh, and Paused starts the time blinking. The list is redrawn
                // after every state change.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); }
                        break;
                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break; }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); } }
            else if("com.BelvoBex.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.BelvoBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition)); } }
            else if("com.BelvoBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BelvoBex.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // blanks the title unless it already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track); }
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                       statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = ""; } }
                setTrackTitle(nowPlayingText); }
            else if("com.BelvoBex.broadcast.TRACK_CHANGED".equals(action)) { }
            else if("com.BelvoBex.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.BelvoBex.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage); } } } }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check throughout, so it must be set before the task is executed.
         */
        Audio238415 activity;

        @Override
        protected void onCancelled() { }

        @Override
        protected Object doInBackground(final Object... args) {
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With a service, stale cached flags are cleared, DOWNLOADED entries are flagged
                // or reset to NONE, queued entries are downloaded when auto-download is on, and
                // PLAYING or STREAMING entries that are not the current track become STOPPED. The
                // current track of the playing list is then marked STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty() rather
                    // than the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem currentState = activity.audioCacheService.getCacheItem(path);
                                if (currentState.cached) {
                                    // For example, an entry flagged as cached while caching is
                                    // disabled has its flag cleared and counts as a change, even
                                    // if the file is still there.
                                    if (!(cacheEnabled && activity.cachedFileExists(currentState.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        modified = true; } }
                                else if (currentState.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(currentState.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true); }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE); }
                                    modified = true; }
                                CacheItem.CacheState status = currentState.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri); } }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    modified = true; } }
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING); }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING); }
                                    modified = true; }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    modified = true; } } } } }
                else {
                    // Without a service only the cached flags and DOWNLOADED entries are
                    // reconciled; playback states and queued downloads are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem currentState = activity.audioCacheService.getCacheItem(path);
                                if (currentState.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(currentState.fileName)) {
                                        // Entries that already agree with the disk are skipped, so
                                        // they do not mark the list as changed.
                                        continue; }
                                    activity.audioCacheService.setItemFlag(path, false); }
                                else {
                                    if (currentState.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue; }
                                    if (cacheEnabled && activity.cachedFileExists(currentState.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true); }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE); } }
                                modified = true; } } } } }
            return modified; }

        @Override
        protected void onPostExecute(final Object result) {
            boolean modified = Boolean.TRUE.equals(result);
            if (!isCancelled() && modified && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter  != null) {
                    adapter.notifyDataSetChanged(); } } } } }
